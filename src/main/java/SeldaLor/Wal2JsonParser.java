package SeldaLor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the rows of the wal2json output plugin (format 1): one JSON object per transaction whose
 * "change" array lists the row changes, each with its kind, "columnnames" and "columnvalues" (the
 * new row) or, for a delete, "oldkeys" with "keynames" and "keyvalues". Numbers keep their exact
 * value and scale; other kinds of entries (e.g. messages) are skipped.
 */
public class Wal2JsonParser extends ChangeParser {
	/**
	 * BigDecimal for floats, with trailing zeros kept, preserves exact value and scale, e.g. 1.50
	 * stays 1.50, not 1.5.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
			.configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

	@Override
	public List<Change> parse(String data) throws Exception {
		List<Change> changes = new ArrayList<>();
		JsonNode root;
		try {
			root = MAPPER.readTree(data);
		} catch (Exception ex) {
			// The whole raw input goes into the message.
			throw new InfoException("[PGSQL CDC]", "Cannot parse the wal2json change: " + data, ex);
		}
		// With no "change" array, path gives a missing node and the loop runs zero times.
		for (JsonNode entry : root.path("change")) {
			// Case is ignored; a missing kind reads as "" and is skipped.
			String kind = entry.path("kind").asText("").toUpperCase();
			if (!kind.equals(INSERT) && !kind.equals(UPDATE) && !kind.equals(DELETE)) {
				continue;
			}
			Change change = new Change(kind);
			if (kind.equals(DELETE)) {
				// A delete carries only the old key columns, not the full row.
				put(change, entry.path("oldkeys").path("keynames"), entry.path("oldkeys").path("keyvalues"));
			} else {
				put(change, entry.path("columnnames"), entry.path("columnvalues"));
			}
			changes.add(change);
		}
		return changes;
	}

	private static void put(Change change, JsonNode names, JsonNode values) throws Exception {
		// Names and values pair by index; a value missing at that index reads as null.
		for (int i = 0; i < names.size(); i++) {
			change.getValues().put(names.get(i).asText(), value(values.get(i)));
		}
	}

	private static Object value(JsonNode node) throws Exception {
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.isNumber()) {
			// Integers come back as BigDecimal too.
			return node.decimalValue();
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		// Objects and arrays are kept as their JSON text.
		return node.isTextual() ? node.textValue() : MAPPER.writeValueAsString(node);
	}
}
