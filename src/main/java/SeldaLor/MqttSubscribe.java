/*
 * Builds and reads an MQTT SUBSCRIBE message on top of MqttMessage. The constructor stores the raw
 * topic string, its delimiter and a comma-separated QoS list. toBytes then splits and validates
 * the topics and pairs each with a QoS, spreading a single value over all of them. It adds
 * version-5 option bits and an optional subscription-identifier property, and hands topics and
 * option bytes to the base class for encoding. readBody and decode go the other way: they skip the
 * message id and, for version 5, the property block, and keep the rest as raw payload.
 */
package SeldaLor;

import java.util.Vector;

public class MqttSubscribe
  extends MqttMessage
{
  private int unusedCount = 0;
  private boolean isVersion31 = false;
  /**
   * Comma-separated QoS values, parsed only in toBytes.
   */
  private String qosList = "";
  private String topicString = "";
  private String delimiter = ",";
  /**
   * Filled by toBytes; stays null until then, so the matching getters return null before the
   * message has been encoded.
   */
  private String[] topicFilters = null;
  private int[] qosLevels = null;
  private byte[] payload = null;
  private boolean useSubscriptionId = false;
  private int subscriptionId = 0;
  /**
   * Per-topic bits ORed into each version-5 option byte; an empty array means the option byte
   * carries the QoS alone.
   */
  private byte[] options = Defaults.EMPTY_BYTES;
  
  public MqttSubscribe(int version, int msgid, String topics, String qos, String separator)
  {
    super(version);
    super.setFlags(1);
    super.setMessageId(msgid);
    super.setIdentifier(msgid);
    delimiter = separator;
    // Protocol levels 3 (3.1) and 4 (3.1.1) carry only the requested QoS; level 5 adds options.
    isVersion31 = (version < 5);
    qosList = qos;
    topicString = topics;
  }
  
  public String getTopicString()
  {
    return topicString;
  }
  
  public String[] getTopicFilters()
  {
    return topicFilters;
  }
  
  public int[] getQosLevels()
  {
    return qosLevels;
  }
  
  public byte[] getPayload()
  {
    return payload;
  }
  
  public void setUseSubscriptionId(boolean useSubscriptionId)
  {
    this.useSubscriptionId = useSubscriptionId;
  }
  
  public void setSubscriptionId(int subscriptionId)
  {
    this.subscriptionId = subscriptionId;
  }
  
  /**
   * When non-empty and a subscription id is used on version 5, its length must equal the topic
   * count; entry i is combined with the QoS of topic i.
   */
  public void setOptions(byte[] options)
  {
    this.options = options;
  }
  
  /**
   * Payload length is the encoded length minus the two-byte message id and, for version 5, minus
   * every byte the property length prefix and properties took, measured by how far the reader's
   * position moved. Example: encoded length 20, a one-byte prefix and 3 property bytes leave 20 -
   * 2 - 4 = 14 payload bytes. The properties themselves are read and dropped.
   */
  public void readBody(MqttMessage reader)
  {
    int bodyLength = reader.getEncodedLength();
    reader.skipMessageId();
    bodyLength -= 2;
    if (!isVersion31)
    {
      int propIndex = reader.getPosition();
      int propLength = reader.readPropertyLength();
      if (propLength > 0) {
        reader.readBytes(propLength);
      }
      bodyLength -= reader.getPosition() - 
        propIndex;
    }
    payload = reader.readBytes(bodyLength);
  }
  
  public void decode(MqttMessage reader)
  {
    readBody(reader);
  }
  
  /**
   * Null or empty input is rejected before splitting; a string made only of delimiters still
   * splits into an empty array without error.
   */
  private String[] splitAndValidate(String topics, String delimiter)
  {
    if ((topics == null) || (topics.length() == 0)) {
      throw new WrappedException(503, "Must supply at least one topic filter.");
    }
    String[] filters = splitTopics(topics, delimiter);
    for (int i = 0; i < filters.length; i++) {
      validateTopicFilter(filters[i]);
    }
    return filters;
  }
  
  private int[] parseQos(String qos)
  {
    // Always splits on commas, whatever topic delimiter the caller chose.
    String[] values = StringUtil.split(qos, ",", true, false);
    
    int[] qosList = new int[values.length];
    for (int i = 0; i < qosList.length; i++)
    {
      qosList[i] = StringUtil.parseInt(values[i]);
      if ((qosList[i] > 2) || (qosList[i] < 0)) {
        throw new WrappedException(505, "Invalid QoS '" + qosList[i] + 
          "' in '" + qos + "'; must be 0, 1, or 2."); 
      }
    }
    return qosList;
  }
  
  /**
   * Empty pieces between adjacent delimiters, or at either end, are dropped: with delimiter ","
   * the input ",a,,b," yields [a, b]. Delimiters longer than one character are stripped whole.
   */
  private String[] splitTopics(String topics, String delimiter)
  {
    Vector<String> filters = new Vector();
    int index = 0;
    while ((index = topics.indexOf(delimiter)) >= 0)
    {
      if (index > 0)
      {
        filters.add(topics.substring(0, index));
        topics = topics.substring(index);
      }
      topics = topics.substring(delimiter.length());
    }
    if (topics.length() > 0) {
      filters.add(topics);
    }
    return filters.toArray(new String[0]);
  }
  
  private void validateTopicFilter(String topic)
  {
    // The limit is on the encoded byte length, not the character count.
    int topicLength = StringUtil.toBytes(topic).length;
    if ((topicLength < 1) || (topicLength > 65535)) {
      throw new WrappedException(503, "Topic filter must be between '1' and '65535' characters long.");
    }
    if (topic.contains("#"))
    {
      if (topic.length() == 1) {
        return;
      }
      // Only the first '#' is checked, so it must be the last character and follow '/': "a/#"
      // passes, while "a#", "#a" and "a/#/b" fail. index - 1 is read only when '#' is last and the
      // filter is longer than one character.
      int index = topic.indexOf("#");
      if ((topic.length() - 1 != index) || 
        (topic.charAt(index - 1) != '/')) {
        throw new WrappedException(503, "Invalid usage of '#' wildcard in topic filter.");
      }
    }
    // '+' must fill a whole topic level
    char[] t = topic.toCharArray();
    int length = t.length;
    for (int i = 0; i < length; i++)
    {
      // '\0' marks the string edges, so "+", "+/a" and "a/+/b" pass while "a+" and "+a" fail.
      char prev = i - 1 >= 0 ? t[(i - 1)] : '\0';
      char next = i + 1 < length ? t[(i + 1)] : '\0';
      if ((t[i] == '+') && (
        ((prev != '/') && (prev != 0)) || ((next != '/') && (next != 0)))) {
        throw new WrappedException(503, "Invalid usage of '+' wildcard in topic filter.");
      }
    }
  }
  
  @Override
  public byte[] toBytes()
  {
    // Topics and options are only added while the base class reports a negative encoded length;
    // otherwise super.toBytes() is called without adding them again.
    if (getEncodedLength() < 0)
    {
      boolean isVersion5 = !isVersion31;
      
      if (useSubscriptionId)
      {
        PropertyWriter writer = new PropertyWriter();
        
        MqttProperty prop = new MqttProperty();
        MqttProperty val = new MqttProperty();
        if (subscriptionId > 0)
        {
          prop.setName("SubscriptionIdentifier");
          val.setValue(subscriptionId);
        }
        PropertyUtil.write(writer, prop, val);
        super.setProperties(writer.getBytes());
      }
      topicFilters = splitAndValidate(topicString, delimiter);
      qosLevels = parseQos(qosList);
      if (topicFilters.length != qosLevels.length) {
        // A single QoS value is applied to every topic filter; any other count
        // mismatch is rejected.
        if (qosLevels.length == 1)
        {
          // Example: topics "a,b,c" with QoS "1" become QoS [1, 1, 1]; QoS "0,1" would throw
          // instead.
          int qos = qosLevels[0];
          qosLevels = new int[topicFilters.length];
          for (int i = 0; i < topicFilters.length; i++) {
            qosLevels[i] = qos;
          }
        }
        else
        {
          throw new WrappedException(202, "Topic filter count must match requested topic QoS value count.");
        }
      }
      // This count check runs only when a subscription id is used; otherwise surplus options are
      // ignored and topics without one get the QoS alone.
      if ((useSubscriptionId) && (isVersion5) && (options.length > 0) && 
        (options.length != topicFilters.length)) {
        throw new WrappedException(202, "Subscription options count must match topic filters count.");
      }
      for (int i = 0; i < topicFilters.length; i++)
      {
        super.addTopic(topicFilters[i]);
        if (isVersion5) {
          if (options.length > i) {
            // The QoS keeps its two low bits and the option bits are ORed over it: QoS 1 with
            // option 0x04 gives 0x05.
            super.addOption(qosLevels[i] & 0x3 | options[i]);
          } else {
            super.addOption(qosLevels[i] & 0x3);
          }
        } else {
          super.addOption(qosLevels[i] & 0x3);
        }
      }
    }
    return super.toBytes();
  }
}
