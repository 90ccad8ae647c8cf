/*
 * Drives ParserOptions over X12 and EDIFACT interchanges and records each callback in a small
 * listener for comparison. Grammars come from files under src/test/resources/edi, picked by path,
 * by URI, by directory lookup, or loaded with save(). Grammar violations arrive through setCode
 * while parsing goes on to status Done. Malformed data or broken envelopes instead throw a
 * WrappedProtocolException whose cause is a WrappedException with a numeric code.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EDI parsing through ParserOptions, with grammar files that RecordsFileParser loads. */
class EdiTest {
	/**
	 * A relative File, resolved against the working directory, so the tests must run from the
	 * project root.
	 */
	static final File GRAMMARS = new File("src/test/resources/edi");

	/** Logs the events compactly: groups as <X / >X, segments by tag, elements as name=value, composites as name[. */
	static class Log implements ParserListener {
		final List<String> events = new ArrayList<>();
		final List<String> problems = new ArrayList<>();
		ParserOptions options;
		public void startGroup(String name, String path, String text) { events.add("<" + path); }
		public void endGroup(String name, String path, String text) { events.add(">" + path); }
		public void startRecord(String name, String path, int index, String text) {
			events.add(path);
			// Only grammarProblemsAreReportedAndParsingGoesOn sets options; the limit already
			// applies to the BEG record just started, which is why 'PO-1' is reported.
			if (options != null && name.equals("BEG")) options.setElementLength(2, 3); // BEG03 at most 3 from here on
		}
		/**
		 * Values are trimmed because ISA fields are space-padded to fixed widths; fields and
		 * details are logged untrimmed.
		 */
		public void addValue(String name, String path, String value) { events.add(name + "=" + value.trim()); }
		public void startSection(String name, String path, int index, String text) { events.add(name + "["); }
		public void addField(String name, String path, String value, String text) { events.add(name + "=" + value); }
		public void addDetail(String name, String path, String value, String text) { events.add(name + "*" + value); }
		public void endRecord() { }
		public void setCode(int code, String text) { problems.add(code + " " + text); }
		public void setMessage(String message) { }
		public void setPair(String name, String value) { }
		public void addSegment(int index, String name, int level, String path, String code, String value, String text, int flags) { }
	}

	static InputStream data(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	static String isa(String control) {
		// Pads ISA06 and ISA08 to 15 characters and puts the control number in ISA13, which must
		// match IEA02 in the body. ISA16 makes '>' the component separator, and each segment ends
		// with '~'.
		return String.format("ISA*00*%-10s*00*%-10s*ZZ*%-15s*ZZ*%-15s*240115*1230*U*00401*%s*0*P*>~\n", "", "", "SENDERID", "RECEIVERID", control);
	}

	/**
	 * SE*7 counts ST through SE, seven segments; GE*1 counts the single transaction and IEA*1 the
	 * single group.
	 */
	static final String X12_BODY = "GS*PO*SENDERID*RECEIVERID*20240115*1230*7*X*004010~\n"
			+ "ST*850*0001~\nBEG*00*SA*PO-1**20240115~\nPO1*1*10*EA*2.5~\nPID*F****Blue widget~\nPO1*2*4*EA*7~\nCTT*2~\nSE*7*0001~\n"
			+ "GE*1*7~\nIEA*1*000000101~\n";

	@Test
	void x12InterchangeReachesTheListenerInOrder() {
		Log log = new Log();
		ParserOptions p = new ParserOptions(log);
		p.setFormatName("bots");
		p.setUri(new File(GRAMMARS, "850004010.py").getPath());
		// Checked before any data is loaded, so the value comes from the grammar set by setUri.
		assertEquals("850", p.getPrefix());
		p.load(data(isa("000000101") + X12_BODY));

		// Events before "<ST" belong to ISA and GS, which are only partly checked below.
		int st = log.events.indexOf("<ST");
		assertEquals(List.of("<ISA", "ISA"), log.events.subList(0, 2));
		// Empty elements give no event: BEG04 and PID02–04 are skipped. Each PO1 opens its own
		// group, and the second PO1 closes the first one.
		assertEquals(List.of("<ST", "ST", "ST01=850", "ST02=0001",
				"ST/BEG", "BEG01=00", "BEG02=SA", "BEG03=PO-1", "BEG05=20240115",
				"<ST/PO1", "ST/PO1", "PO101=1", "PO102=10", "PO103=EA", "PO104=2.5",
				"ST/PO1/PID", "PID01=F", "PID05=Blue widget",
				">ST/PO1", "<ST/PO1", "ST/PO1", "PO101=2", "PO102=4", "PO103=EA", "PO104=7",
				">ST/PO1", "ST/CTT", "CTT01=2", "ST/SE", "SE01=7", "SE02=0001", ">ST",
				"GE", "GE01=1", "GE02=7", ">GS", "IEA", "IEA01=1", "IEA02=000000101", ">ISA"),
				log.events.subList(st, log.events.size()));
		assertTrue(log.events.containsAll(List.of("<GS", "GS08=004010")));
		assertEquals(List.of(), log.problems);
		assertEquals("Done", p.getStatus());
		assertEquals("SENDERID", p.getSourceId());
		assertEquals("RECEIVERID", p.getTargetId());
		// ISA, GS, the seven transaction segments, GE and IEA make 11.
		assertEquals(11, p.getSegmentCount());
	}

	@Test
	void edifactInterchangeWithUnaAndGrammarFoundByName() {
		Log log = new Log();
		ParserOptions p = new ParserOptions(log);
		// No grammar path is given; the grammar for ORDERS D 96A is found by name in this
		// directory.
		p.setLocation(GRAMMARS.getPath());
		// UNA sets ':' for components, '+' for elements, '.' as the decimal mark, '?' as the
		// release character and ''' as the terminator, so "PO?+77" yields the value PO+77.
		p.load(data("UNA:+.? 'UNB+UNOC:3+SENDER:14+RECEIVER:14+240115:1230+42'\n"
				+ "UNH+1+ORDERS:D:96A:UN'BGM+220+PO?+77+9'DTM+137:20240115:102'\n"
				+ "LIN+1++4000862141404:EN'QTY+21:48'LIN+2++4000862141411:EN'UNT+7+1'UNZ+1+42'"));

		int unh = log.events.indexOf("<UNH");
		// Composites log their name followed by their components. UNZ, after the message group
		// closes, has its elements named by tag and position.
		assertEquals(List.of("<UNH", "UNH", "0062=1", "S009[", "0065=ORDERS", "0052=D", "0054=96A", "0051=UN",
				"UNH/BGM", "C002[", "1001=220", "1004=PO+77", "1225=9",
				"UNH/DTM", "C507[", "2005=137", "2380=20240115", "2379=102",
				"<UNH/LIN", "UNH/LIN", "1082=1", "C212[", "7140=4000862141404", "7143=EN",
				"UNH/LIN/QTY", "C186[", "6063=21", "6060=48",
				">UNH/LIN", "<UNH/LIN", "UNH/LIN", "1082=2", "C212[", "7140=4000862141411", "7143=EN",
				">UNH/LIN", "UNH/UNT", "0074=7", "0062=1", ">UNH", "UNZ", "UNZ01=1", "UNZ02=42", ">UNB"),
				log.events.subList(unh, log.events.size()));
		// UNA is reported as a record of its own before the UNB group opens.
		assertEquals(List.of("UNA", "<UNB", "UNB"), log.events.subList(0, 3));
		assertEquals(List.of(), log.problems);
		assertEquals("SENDER", p.getSourceId());
	}

	@Test
	void edifactOneSegmentPerLineAfterUna() {
		Log log = new Log();
		ParserOptions p = new ParserOptions(log);
		p.setLocation(GRAMMARS.getPath());
		// A newline after each terminator is accepted between segments.
		p.load(data("UNA:+.? '\nUNB+UNOC:3+SENDER:14+RECEIVER:14+240115:1230+42'\nUNH+1+ORDERS:D:96A:UN'\n"
				+ "BGM+220+PO?+77+9'\nDTM+137:20240115:102'\nUNT+4+1'\nUNZ+1+42'\n"));
		assertEquals(List.of("UNA", "<UNB", "UNB"), log.events.subList(0, 3));
		assertTrue(log.events.containsAll(List.of("<UNH", "UNH/BGM", "1004=PO+77", "UNH/UNT", "UNZ", ">UNB")), log.events.toString());
		assertEquals(List.of(), log.problems);
		assertEquals("SENDER", p.getSourceId());
	}

	@Test
	void grammarProblemsAreReportedAndParsingGoesOn() {
		Log log = new Log();
		ParserOptions p = new ParserOptions(log);
		log.options = p;
		// A file: URI string is accepted as well as the plain path used above.
		p.setUri(new File(GRAMMARS, "850004010.py").toURI().toString());
		p.load(data(isa("000000101") + X12_BODY
				.replace("PO1*2*4*EA*7~", "PO1*2*four*EA*7~")       // R must be numeric
				.replace("CTT*2~", "CTT*2~REF*XX~")                 // not in the grammar
				.replace("SE*7*", "SE*8*")));
		assertEquals(List.of(
				"304 Element BEG03 (BEG03) is longer than 3: 'PO-1'.",
				"304 Element PO102 (PO102) must be numeric: 'four'.",
				"303 Segment REF (segment 9) is not allowed here by the 850 grammar."), log.problems);
		assertEquals("Done", p.getStatus());
	}

	@Test
	void malformedDataGivesTheParsersError() {
		ParserOptions p = new ParserOptions(new Log());
		WrappedProtocolException e = assertThrows(WrappedProtocolException.class,
				() -> p.load(data(isa("000000101") + X12_BODY.replace("PO1*2*", "P#1*2*"))));
		assertEquals(301, ((WrappedException) e.getCause()).getCode());
		// Counting from ISA, the broken PO1 is the seventh segment.
		assertTrue(e.getMessage().startsWith("Malformed segment 7: 'P#1*2*4*EA*7'"), e.getMessage());
		assertEquals("Error", p.getStatus());

		// envelope rules: a truncated ISA, a trailer count that does not hold, a segment outside a transaction, a missing terminator
		String[] bad = {isa("000000101").replace("ZZ*SENDERID ", "ZZ*SENDER*ID"), isa("000000101") + X12_BODY.replace("GE*1*7", "GE*2*7"),
				isa("000000101") + "BEG*00~", isa("000000101") + X12_BODY.replace("IEA*1*000000101~\n", "IEA*1*000000101")};
		// Expected codes, in the same order as the inputs in bad.
		int[] codes = {301, 305, 302, 306};
		for (int i = 0; i < bad.length; i++) {
			String input = bad[i];
			WrappedProtocolException x = assertThrows(WrappedProtocolException.class, () -> p.load(data(input)));
			assertEquals(codes[i], ((WrappedException) x.getCause()).getCode(), x.getMessage());
		}
	}

	@Test
	void bareTransactionsInTransactionScope(@TempDir Path dir) throws Exception {
		Log log = new Log();
		ParserOptions p = new ParserOptions(log);
		p.setScopeName("transaction");
		// The bare data below uses '|' between elements and a newline between segments.
		p.setDelimiter("|^\n");
		// save() loads the record definitions straight from the stream, with no transaction
		// structure file.
		p.save(data(Files.readString(new File(GRAMMARS, "records004010.py").toPath())));
		p.load(data("ST|850|0001\nCTT|x\nSE|3|0001\n"));
		assertEquals(List.of("<ST", "ST", "ST01=850", "ST02=0001", "ST/CTT", "CTT01=x", "ST/SE", "SE01=3", "SE02=0001", ">ST"), log.events);
		assertEquals(List.of("304 Element CTT01 (CTT01) must be numeric: 'x'."), log.problems); // checked by the saved definitions

		// The structure list is left unclosed, so setUri must fail on it.
		Files.writeString(dir.resolve("850004010.py"), "from records004010 import recorddefs\nstructure = [ {ID:'ST',MIN:1}");
		Files.copy(new File(GRAMMARS, "records004010.py").toPath(), dir.resolve("records004010.py"));
		assertThrows(WrappedProtocolException.class, () -> p.setUri(dir.resolve("850004010.py").toString()));
		WrappedProtocolException e = assertThrows(WrappedProtocolException.class, () -> p.load(data(isa("000000101"))));
		// After the failed setUri, an interchange envelope is refused in transaction scope with
		// code 302.
		assertEquals(302, ((WrappedException) e.getCause()).getCode()); // no envelopes in this scope
	}
}
