/*
 * Splits a stream of X12 or EDIFACT text into segments, follows the envelope nesting and, when a
 * grammar matches a transaction's message type and version, the position within that grammar's
 * loops, and reports each segment and element to the callback as it is read. Text enters through
 * load into a buffer; drain finds the delimiters, cuts each complete segment at its terminator and
 * hands it to processSegment. That method sends envelope segments to the header and trailer
 * handlers and the rest to bodySegment, which moves the grammar position with findMove before
 * emitSegment reports and checks the elements. Options can change only between documents. begin,
 * load, end, reset and close lock the owner; per-document state is wiped by clearDocument, while
 * loaded grammars last until close.
 */
package SeldaLor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses X12 and EDIFACT interchanges segment by segment and reports them to a ParserCallback.
 * <p>
 * Grammars are message structures in the Python-syntax grammar files that RecordsFileParser reads
 * (setUri names one file; setLocation a directory searched by file name for the message type of
 * each transaction), plus segment definitions read from a stream by save. A transaction with a
 * grammar is checked against it: segment order, loops and occurrences, element count, usage,
 * lengths and numeric/date types. Problems are errors when strict, else reported through
 * setCode/setMessage. Envelope and syntax errors (a bad tag, segments outside their envelope,
 * trailer counts and control numbers, data without a terminator) always throw.
 * <p>
 * Scope: ENTIRE_DOCUMENT takes any number of interchanges, INTERCHANGE exactly one, TRANSACTION
 * bare transactions without envelopes, NONE plain segments without envelope or order checks.
 * Data is fed by load, between begin and end (load alone does both).
 */
class ParserCore {
	/**
	 * Bit flags OR-ed into flags for the segment being reported and passed to addSegment; when not
	 * strict, a segment the grammar has no place for carries both FLAG_UNKNOWN and FLAG_INVALID.
	 */
	static final int FLAG_ENVELOPE = 1;
	static final int FLAG_LOOP_START = 2;
	static final int FLAG_UNKNOWN = 4;
	static final int FLAG_INVALID = 8;

	/**
	 * Values of standard; 0 means no interchange or bare segment has set it yet.
	 */
	private static final int X12 = 1;
	private static final int EDIFACT = 2;

	/** True while ParserOptions sets the defaults; setters then skip their checks and loading. */
	public boolean initializing;

	/**
	 * Receives every event; it is called from inside the owner's lock, on the thread that feeds
	 * the data.
	 */
	private final ParserCallback callback;
	/** Parsing is serialized on the owner, so a parser shared by its owner is used by one thread at a time. */
	private final Object owner;

	/**
	 * When true, problem throws a grammar problem instead of flagging the segment and reporting it
	 * through setCode and setMessage.
	 */
	private boolean strict;
	private int scope;
	private String uri = "";
	private int format;
	private String sourceId = "";
	private String targetId = "";
	private String location = "";
	private String delimiterOverride = "";
	/**
	 * Keys are lower-cased by setProperty, so getProperty and isEnabled look names up
	 * case-insensitively.
	 */
	private Hashtable<String, String> options = new Hashtable<String, String>();

	/**
	 * Loaded grammars, searched in order by findSchema; loadGrammarFile keeps at most one per
	 * message type and version code.
	 */
	private final Vector<RecordStructure> schemas = new Vector<RecordStructure>();
	/**
	 * Segment tag to RecordDef from save; recordDef falls back to it when the grammar in use has
	 * no definition or there is none.
	 */
	private final Hashtable savedRecordDefs = new Hashtable();
	/**
	 * The grammar loaded by setUri, kept so that a later setUri or close can take it out of
	 * schemas.
	 */
	private RecordStructure uriSchema;

	// document state
	private boolean inDocument;
	/**
	 * Idle, Parsing, Done, Error or Closed, set by reset, begin, end, fail and close.
	 */
	private String status = "Idle";
	private String message = "";
	/**
	 * Text read but not yet cut into segments; between load calls it may hold a partial segment.
	 */
	private final StringBuilder buffer = new StringBuilder();
	private int segmentCount;
	private long maxLength;
	/**
	 * The ParserOptions PART_ value passed with the segment being reported; handlers set it before
	 * reporting and move it to the enclosing part afterwards.
	 */
	private int level = ParserOptions.PART_NONE;
	private int flags;
	private String text = "";
	private String header = "";
	private final StringBuilder body = new StringBuilder();
	/**
	 * Descriptors of the last segment; emitSegment puts a new vector here each time rather than
	 * clearing the old one.
	 */
	private Vector<ElementDescriptor> elements = new Vector<ElementDescriptor>();

	// delimiters of the current interchange; 0 = not known yet / none
	private int standard;
	/**
	 * Zero for a delimiter means none or not known; drain treats segmentTerm == 0 as the sign to
	 * run detectDelimiters.
	 */
	private char elementSep;
	private char componentSep;
	private char segmentTerm;
	private char repetitionSep;
	private char releaseChar;

	// envelope state
	private boolean inInterchange;
	private boolean inGroup;
	private boolean inTransaction;
	/**
	 * Interchanges opened in this document, used to allow only one in SCOPE_INTERCHANGE.
	 */
	private int interchangeCount;
	private String interchangeTag = "";
	private String interchangeControl = "";
	private String groupControl = "";
	private String groupVersion = "";
	private String transactionTag = "";
	private String transactionControl = "";
	private String messageType = "";
	private String version = "";
	private int groupCount;
	/**
	 * Transactions in the current interchange; UNZ counts them when there is no group, and a UNG
	 * is refused once one has appeared.
	 */
	private int messagesInInterchange;
	private int transactionsInGroup;
	/**
	 * Counts the transaction's segments from header to trailer inclusive, to compare with the
	 * count the trailer gives.
	 */
	private int segmentsInTransaction;

	// grammar position inside a transaction
	private RecordStructure txSchema;
	/**
	 * Frames from the transaction root inward; null outside a transaction, and replaced by the
	 * stack of each accepted Move rather than edited in place.
	 */
	private Vector<Frame> stack;

	public ParserCore(ParserCallback callback, Object owner) {
		this.callback = callback;
		this.owner = owner;
	}

	// ---------------------------------------------------------------- options

	private void checkIdle(String what) {
		// While ParserOptions sets defaults, options may be set regardless of parse state.
		if (!initializing && inDocument) {
			throw new WrappedException(321, "Cannot change " + what + " while a document is being parsed.");
		}
	}

	public void setStrict(boolean strict) {
		checkIdle("Strict");
		this.strict = strict;
	}

	public int getScope() { return scope; }

	public void setScope(int scope) {
		checkIdle("Scope");
		// Accepts any value from SCOPE_ENTIRE_DOCUMENT through SCOPE_NONE inclusive; isAllowed and
		// the handlers compare scope with those constants.
		if (scope < ParserOptions.SCOPE_ENTIRE_DOCUMENT || scope > ParserOptions.SCOPE_NONE) {
			throw new WrappedException(320, "The Enum value '" + scope + "' is invalid.");
		}
		this.scope = scope;
	}

	public int getFormat() { return format; }

	public void setFormat(int format) {
		checkIdle("Format");
		if (format < ParserOptions.FORMAT_AUTOMATIC || format > ParserOptions.FORMAT_JSON) {
			throw new WrappedException(320, "The Enum value '" + format + "' is invalid.");
		}
		this.format = format;
	}

	public String getUri() { return uri; }

	/** The grammar file (a path or a file: URI); it is loaded at once. Empty drops it. */
	public void setUri(String uri) {
		checkIdle("Uri");
		String value = uri == null ? "" : uri;
		// While initializing only the text is stored; no file is loaded and no earlier grammar is
		// removed.
		if (!initializing) {
			// The previous setUri grammar is taken out of schemas before the new file is read, so
			// at most one grammar comes from setUri.
			if (uriSchema != null) {
				schemas.remove(uriSchema);
				uriSchema = null;
			}
			if (!value.isEmpty()) {
				uriSchema = loadGrammarFile(toFile(value));
			}
		}
		this.uri = value;
	}

	public String getLocation() { return location; }

	/** The directory searched for a grammar file named after each transaction's message type. */
	public void setLocation(String location) {
		checkIdle("Location");
		String value = location == null ? "" : location;
		// The directory is checked even while initializing; an empty value turns the directory
		// search off in findSchema.
		if (!value.isEmpty() && !toFile(value).isDirectory()) {
			throw new WrappedException(310, "The schema location '" + value + "' is not a directory.");
		}
		this.location = value;
	}

	public String getSourceId() { return sourceId; }

	public void setSourceId(String sourceId) {
		checkIdle("SourceId");
		this.sourceId = sourceId == null ? "" : sourceId;
	}

	public String getTargetId() { return targetId; }

	/** The message type of the grammar in use (the transaction's, else the one of setUri). */
	public String getPrefix() {
		RecordStructure s = txSchema != null ? txSchema : uriSchema;
		return s == null ? "" : s.getFilePrefix();
	}

	/** The version code of the grammar in use. */
	public String getNamespace() {
		RecordStructure s = txSchema != null ? txSchema : uriSchema;
		return s == null ? "" : s.getFileCode();
	}

	/**
	 * Delimiters for data that does not declare its own (bare transactions, plain segments, EDIFACT
	 * without UNA): element separator, component separator, segment terminator, and optionally the
	 * repetition separator and release character. Empty goes back to the standard's defaults.
	 */
	public void setDelimiter(String delimiter) {
		checkIdle("Delimiter");
		String d = delimiter == null ? "" : delimiter;
		if (!d.isEmpty()) {
			// For example "*:~" passes, "*:*" fails because indexOf finds the first '*' at 0
			// rather than at 2, and "*A~" fails on the letter.
			if (d.length() < 3 || d.length() > 5) {
				throw new WrappedException(320, "The delimiter string '" + d + "' must have 3 to 5 characters.");
			}
			for (int i = 0; i < d.length(); i++) {
				if (Character.isLetterOrDigit(d.charAt(i)) || d.indexOf(d.charAt(i)) != i) {
					throw new WrappedException(320, "The delimiter string '" + d + "' must hold distinct non-alphanumeric characters.");
				}
			}
		}
		this.delimiterOverride = d;
	}

	/**
	 * All nine names are read-only for setProperty; the first five are the delimiters, which
	 * interchangeHeader reports through setPair in this order.
	 */
	private static final String[] INFO = {"ElementSeparator", "ComponentSeparator", "SegmentTerminator",
			"RepetitionSeparator", "ReleaseCharacter", "Standard", "Version", "MessageType", "ControlNumber"};

	private static boolean isInfo(String name) {
		for (String s : INFO) {
			if (s.equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	/** Stores an option; the names of getProperty's interchange information are read-only. */
	public void setProperty(String name, String value) {
		if (name == null || name.isEmpty()) {
			throw new WrappedException(320, "The property name can't be empty.");
		}
		if (isInfo(name)) {
			throw new WrappedException(320, "The property '" + name + "' is read-only.");
		}
		// A null value removes the option, so isEnabled falls back to its default for it.
		if (value == null) {
			options.remove(name.toLowerCase());
		} else {
			options.put(name.toLowerCase(), value);
		}
	}

	/** Interchange information (delimiters, standard, version, message type, control number) or a stored option. */
	public String getProperty(String name) {
		if (name == null) {
			throw new WrappedException(320, "The property name can't be empty.");
		}
		String n = name.toLowerCase();
		switch (n) {
			case "elementseparator": return charText(elementSep);
			case "componentseparator": return charText(componentSep);
			case "segmentterminator": return charText(segmentTerm);
			case "repetitionseparator": return charText(repetitionSep);
			case "releasecharacter": return charText(releaseChar);
			case "standard": return standard == X12 ? "X12" : standard == EDIFACT ? "EDIFACT" : "";
			case "version": return version;
			case "messagetype": return messageType;
			// Inside a transaction this is the ST02 or UNH01 control number, otherwise the
			// interchange's.
			case "controlnumber": return inTransaction ? transactionControl : interchangeControl;
			default:
				String v = options.get(n);
				return v == null ? "" : v;
		}
	}

	/** Whether an option is on; "Validate" (checking against the grammar) is on unless set otherwise. */
	public boolean isEnabled(String name) {
		if (name == null) return false;
		String v = options.get(name.toLowerCase());
		// Only Validate is on when unset; a set value counts as on for true, 1, yes or on after
		// trimming, so " Yes " is on and "2" is off.
		if (v == null) return name.equalsIgnoreCase("Validate");
		v = v.trim();
		return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
	}

	private static String charText(char c) {
		// A zero delimiter reads as empty text rather than a NUL character.
		return c == 0 ? "" : String.valueOf(c);
	}

	// ---------------------------------------------------------------- state

	public int getSegmentCount() { return segmentCount; }

	/** The length of the longest segment read so far. */
	public long getMaxLength() { return maxLength; }

	/**
	 * The vector itself is returned; emitSegment swaps in a new one per segment instead of
	 * changing it.
	 */
	public Vector getElements() { return elements; }

	public int getFlags() { return flags; }

	public int getLevel() { return level; }

	public String getStatus() { return status; }

	public String getMessage() { return message; }

	/** The current segment. */
	public String getText() { return text; }

	/** The header segment of the current interchange. */
	public String getHeader() { return header; }

	/** The segments of the current transaction so far. */
	public String getBody() { return body.toString(); }

	/** Whether the segment may come next at the current position without skipping a mandatory one. */
	public boolean isAllowed(String segment) {
		// Answers without moving the position: findMove works on a copy of the stack, and the
		// envelope checks only read state.
		if (segment == null || segment.isEmpty()) return false;
		if (scope == ParserOptions.SCOPE_NONE) return true;
		if (inTransaction) {
			if (txSchema != null) {
				Move move = findMove(stack, segment);
				// Accepted only when the grammar places the segment without reporting a mandatory
				// segment skipped or too few occurrences.
				return move != null && move.missing.isEmpty();
			}
			// Without a grammar any non-envelope tag may follow, and of envelope tags only the
			// trailer matching the standard.
			return !isEnvelope(segment) || segment.equals(standard == EDIFACT ? "UNT" : "SE");
		}
		if (scope == ParserOptions.SCOPE_TRANSACTION) return segment.equals("ST") || segment.equals("UNH");
		if (!inInterchange) {
			// In SCOPE_INTERCHANGE nothing may follow the first interchange's trailer.
			if (scope == ParserOptions.SCOPE_INTERCHANGE && interchangeCount > 0) return false;
			// UNA is allowed only before delimiters are known, since it is what declares them.
			return segment.equals("ISA") || segment.equals("UNB") || (segment.equals("UNA") && standard == 0);
		}
		if (standard == X12) {
			return inGroup ? segment.equals("ST") || segment.equals("GE") : segment.equals("GS") || segment.equals("IEA");
		}
		if (inGroup) return segment.equals("UNH") || segment.equals("UNE");
		// Outside a group, EDIFACT allows UNH directly in the interchange only while no group has
		// been opened.
		return segment.equals("UNG") || segment.equals("UNZ") || (groupCount == 0 && segment.equals("UNH"));
	}

	// ---------------------------------------------------------------- grammars

	private static File toFile(String name) {
		// file: URIs are turned into a path by java.net.URI; any other text is used as a file
		// path.
		if (name.startsWith("file:")) {
			return new File(URI.create(name));
		}
		return new File(name);
	}

	private void checkGrammarFormat(String name) {
		if (format == ParserOptions.FORMAT_BOTS) return;
		// Automatic accepts only file names ending in .py, and a null name, which save passes for
		// a stream.
		if (format == ParserOptions.FORMAT_AUTOMATIC) {
			if (name == null || name.toLowerCase().endsWith(".py")) return;
			throw new WrappedException(310, "Cannot tell the schema format of '" + name + "'; set the format.");
		}
		throw new WrappedException(310, "Schema format " + format + " is not supported; grammar files are read in format BOTS.");
	}

	private RecordStructure loadGrammarFile(File file) {
		checkGrammarFormat(file.getName());
		if (!file.isFile()) {
			throw new WrappedException(310, "The schema file '" + file + "' does not exist.");
		}
		RecordStructure s;
		try {
			s = RecordsFileParser.parseFile(file.getPath());
		} catch (RuntimeException e) {
			throw new WrappedException(310, "The schema file '" + file + "' is malformed: " + WrappedException.describe(e));
		}
		// A file that parses but yields no top segment gives a grammar findMove could not start
		// from.
		if (s.getSegment() == null) {
			throw new WrappedException(310, "The schema file '" + file + "' has no structure.");
		}
		// Grammars with the same message type and version code are dropped before adding, so
		// reloading a file replaces the old copy.
		for (int i = schemas.size() - 1; i >= 0; i--) {
			RecordStructure old = schemas.get(i);
			if (old.getFilePrefix().equals(s.getFilePrefix()) && old.getFileCode().equals(s.getFileCode())) {
				schemas.remove(i);
			}
		}
		schemas.add(s);
		return s;
	}

	/** Reads segment definitions (a records grammar) from a stream and keeps them for segments no structure covers. */
	public void save(InputStream in) {
		// A stream has no file name, so only the format setting is checked.
		checkGrammarFormat(null);
		RecordsTokenizer tokens = new RecordsTokenizer(in);
		try {
			savedRecordDefs.putAll(RecordsFileParser.readRecordDefs(tokens));
		} catch (RuntimeException e) {
			throw new WrappedException(310, "The segment definitions are malformed: " + WrappedException.describe(e));
		} finally {
			// The tokenizer is closed whether reading succeeds or fails.
			tokens.close();
		}
	}

	/**
	 * Either side empty matches anything; otherwise the wanted version must start with the
	 * grammar's code, ignoring case, so code "004010" matches wanted "004010X098" but not "00401".
	 */
	private static boolean versionMatches(String code, String wanted) {
		return wanted.isEmpty() || code.isEmpty() || wanted.toUpperCase().startsWith(code.toUpperCase());
	}

	/**
	 * Returns the first loaded grammar for the type and version; failing that, loads the first
	 * file of the location directory whose name matches either name pattern with that type and
	 * version, which also adds it to schemas for later transactions.
	 */
	private RecordStructure findSchema(String type, String ver) {
		for (RecordStructure s : schemas) {
			if (s.getFilePrefix().equalsIgnoreCase(type) && versionMatches(s.getFileCode(), ver)) return s;
		}
		if (!location.isEmpty()) {
			File[] files = toFile(location).listFiles();
			// listFiles gives null when the path is not a readable directory; the files are sorted
			// by name so the choice among matches is repeatable.
			if (files != null) {
				java.util.Arrays.sort(files);
				for (File f : files) {
					String n = f.getName();
					RegexMatcher m = RecordsFileParser.legacyFileNamePattern.matcher(n);
					if (!m.matches()) {
						m = RecordsFileParser.modernFileNamePattern.matcher(n);
						if (!m.matches()) continue;
					}
					if (m.group(1).equalsIgnoreCase(type) && versionMatches(m.group(2), ver)) {
						return loadGrammarFile(f);
					}
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- document

	public void begin() {
		synchronized (owner) {
			// A document must be ended (or fail) before another starts; begin wipes all
			// per-document state.
			if (inDocument) {
				throw new WrappedException(322, "A document is already being parsed; call end first.");
			}
			clearDocument();
			inDocument = true;
			status = "Parsing";
		}
	}

	/** Feeds data. Without begin, the stream is one whole document. */
	public void load(InputStream in) {
		synchronized (owner) {
			// Without a begin this call owns the whole document and runs begin and end itself.
			boolean whole = !inDocument;
			if (whole) begin();
			try {
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
				char[] chunk = new char[8192];
				// Text is decoded as UTF-8 in chunks of 8192 characters and drained after each, so
				// segments are reported as soon as they are complete and the buffer holds only a
				// tail.
				for (int n = reader.read(chunk); n >= 0; n = reader.read(chunk)) {
					buffer.append(chunk, 0, n);
					drain();
				}
			} catch (IOException e) {
				// Read errors are wrapped and go through fail like parse errors, so the document
				// is closed with status Error before the exception leaves; in that case end is not
				// reached.
				fail(new WrappedException(e));
			} catch (WrappedException e) {
				fail(e);
			}
			if (whole) end();
		}
	}

	public void end() {
		synchronized (owner) {
			if (!inDocument) {
				throw new WrappedException(322, "No document is being parsed.");
			}
			try {
				drain();
				// Non-blank text left after the last drain is a segment without a terminator.
				if (buffer.toString().trim().length() > 0) {
					throw new WrappedException(306, "The data ends inside a segment: '" + preview(buffer.toString().trim()) + "' has no terminator.");
				}
				// In SCOPE_NONE no envelope is required, so only the unterminated-segment check
				// applies.
				if (scope != ParserOptions.SCOPE_NONE) {
					if (inTransaction) throw new WrappedException(302, "The data ends inside transaction " + transactionControl + " (missing " + (standard == EDIFACT ? "UNT" : "SE") + ").");
					if (inGroup) throw new WrappedException(302, "The data ends inside functional group " + groupControl + " (missing " + (standard == EDIFACT ? "UNE" : "GE") + ").");
					if (inInterchange) throw new WrappedException(302, "The data ends inside interchange " + interchangeControl + " (missing " + (standard == EDIFACT ? "UNZ" : "IEA") + ").");
					if (segmentCount == 0) throw new WrappedException(302, "The data holds no segments.");
				}
			} catch (WrappedException e) {
				fail(e);
			}
			// After a normal end the counts, text and elements of the last segment stay readable
			// until the next begin or reset.
			inDocument = false;
			status = "Done";
			level = ParserOptions.PART_NONE;
		}
	}

	private void fail(WrappedException e) {
		// Clearing inDocument lets a new begin start after an error without calling end; the same
		// exception is rethrown.
		inDocument = false;
		status = "Error";
		message = e.getMessage();
		buffer.setLength(0);
		throw e;
	}

	/** Discards any document in progress and clears the parse state. */
	public void reset() {
		synchronized (owner) {
			// Keeps grammars, saved segment definitions and options; only the document and status
			// are wiped.
			clearDocument();
			status = "Idle";
			message = "";
		}
	}

	/** Discards any document in progress and frees the loaded grammars. */
	public void close() {
		synchronized (owner) {
			// Drops every grammar and the Uri; options and the location are kept.
			clearDocument();
			schemas.clear();
			savedRecordDefs.clear();
			uriSchema = null;
			uri = "";
			status = "Closed";
		}
	}

	/**
	 * sourceId is not reset here; the next interchange header overwrites it.
	 */
	private void clearDocument() {
		inDocument = false;
		buffer.setLength(0);
		segmentCount = 0;
		maxLength = 0;
		level = ParserOptions.PART_NONE;
		flags = 0;
		text = "";
		header = "";
		body.setLength(0);
		elements = new Vector<ElementDescriptor>();
		clearDelimiters();
		inInterchange = inGroup = inTransaction = false;
		interchangeCount = 0;
		groupCount = messagesInInterchange = transactionsInGroup = segmentsInTransaction = 0;
		interchangeTag = interchangeControl = groupControl = groupVersion = transactionTag = transactionControl = messageType = version = "";
		txSchema = null;
		stack = null;
		targetId = "";
	}

	private void clearDelimiters() {
		standard = 0;
		elementSep = componentSep = segmentTerm = repetitionSep = releaseChar = 0;
	}

	private static String preview(String s) {
		return s.length() > 40 ? s.substring(0, 40) + "..." : s;
	}

	// ---------------------------------------------------------------- splitting

	/** Takes every complete segment out of the buffer. */
	private void drain() {
		// Each round strips leading whitespace such as line breaks between segments, finds the
		// delimiters if unknown, then cuts one segment up to its terminator, which is consumed.
		while (true) {
			int start = 0;
			while (start < buffer.length() && Character.isWhitespace(buffer.charAt(start))) start++;
			buffer.delete(0, start);
			if (buffer.length() == 0) return;
			if (segmentTerm == 0) {
				// detectDelimiters removes a UNA from the buffer, but leaves an ISA or bare first
				// segment in place to be cut by the terminator on the next round.
				if (!detectDelimiters()) return;
				continue; // a UNA is taken out: skip the whitespace after it
			}
			int end = findTerminator();
			// No terminator yet: the partial segment stays in the buffer for the next load or for
			// end.
			if (end < 0) return;
			String seg = buffer.substring(0, end);
			buffer.delete(0, end + 1);
			processSegment(seg);
		}
	}

	private int findTerminator() {
		// The character after a release character is skipped, so a released terminator does not
		// end the segment; with release '?' and terminator '\'', "FTX+A?'B'" ends at index 8, not
		// 6.
		for (int i = 0; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (releaseChar != 0 && c == releaseChar) {
				i++;
			} else if (c == segmentTerm) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the delimiters from the start of an interchange (ISA, UNA, UNB) or of bare segments.
	 * Returns false when more data is needed.
	 */
	private boolean detectDelimiters() {
		// An ISA header is fixed at 106 characters including its terminator, so that many are
		// enough to read all its delimiters.
		String head = buffer.substring(0, Math.min(buffer.length(), 106));
		boolean envelopes = scope == ParserOptions.SCOPE_ENTIRE_DOCUMENT || scope == ParserOptions.SCOPE_INTERCHANGE;
		if (head.startsWith("UNA")) {
			// Too little data yet for the nine characters of UNA; drain waits for more.
			if (buffer.length() < 9) return false;
			String una = buffer.substring(0, 9);
			standard = EDIFACT;
			// UNA positions 3 to 8 give component separator, element separator, decimal mark (not
			// used here), release character, repetition separator and segment terminator; a space
			// means that delimiter is absent.
			componentSep = una.charAt(3);
			elementSep = una.charAt(4);
			releaseChar = una.charAt(6) == ' ' ? 0 : una.charAt(6);
			repetitionSep = una.charAt(7) == ' ' ? 0 : una.charAt(7);
			segmentTerm = una.charAt(8);
			buffer.delete(0, 9);
			reportUna(una);
			return true;
		}
		if (head.startsWith("ISA")) {
			if (buffer.length() < 106) return false;
			standard = X12;
			elementSep = head.charAt(3);
			int seps = 0;
			// Counts element separators in positions 3 to 104: a well-formed ISA has 16, the last
			// at position 103, followed by the component separator at 104 and the terminator at
			// 105.
			for (int i = 3; i < 105; i++) {
				if (head.charAt(i) == elementSep) seps++;
			}
			if (seps != 16 || head.charAt(103) != elementSep || Character.isLetterOrDigit(head.charAt(105))) {
				clearDelimiters();
				throw new WrappedException(301, "Malformed ISA segment: it must have 16 elements in 106 characters: '" + preview(head) + "'.");
			}
			componentSep = head.charAt(104);
			segmentTerm = head.charAt(105);
			// The -1 limit keeps empty fields, so ISA11 and ISA12 keep their places even when
			// blank.
			String[] isa = head.substring(0, 105).split(java.util.regex.Pattern.quote(String.valueOf(elementSep)), -1);
			char rep = isa[11].isEmpty() ? 0 : isa[11].charAt(0);
			// ISA11 is a repetition separator only from ISA12 version 00402 on and only when not
			// alphanumeric: "00401" gives none, "00501" with '^' gives '^', and 'U' gives none.
			repetitionSep = isa[12].compareTo("00402") >= 0 && !Character.isLetterOrDigit(rep) ? rep : 0;
			releaseChar = 0;
			return true;
		}
		// Scopes with envelopes need an interchange header first; UNB without UNA falls through to
		// the EDIFACT defaults below.
		if (envelopes && !head.startsWith("UNB")) {
			if (buffer.length() < 3) return false;
			throw new WrappedException(302, "Expected an interchange header (ISA, UNA or UNB) but found '" + preview(head) + "'.");
		}
		if (buffer.length() < 4) return false;
		int tagEnd = 0;
		while (tagEnd < head.length() && Character.isLetterOrDigit(head.charAt(tagEnd))) tagEnd++;
		// The whole head is alphanumeric, so the tag's end is not in sight yet; wait for more
		// data.
		if (tagEnd == head.length()) return false;
		String tag = head.substring(0, tagEnd);
		// A first tag starting with "UN" selects EDIFACT, any other X12.
		standard = tag.startsWith("UN") ? EDIFACT : X12;
		// setDelimiter's string applies to both standards; otherwise EDIFACT gets "+:'" and X12
		// "*:~" for element, component and terminator.
		String d = !delimiterOverride.isEmpty() ? delimiterOverride : standard == EDIFACT ? "+:'" : "*:~";
		elementSep = d.charAt(0);
		componentSep = d.charAt(1);
		segmentTerm = d.charAt(2);
		repetitionSep = d.length() > 3 ? d.charAt(3) : 0;
		// EDIFACT's default release character is '?' (syntax levels A-C have no repetition separator)
		releaseChar = d.length() > 4 ? d.charAt(4) : delimiterOverride.isEmpty() && standard == EDIFACT ? '?' : 0;
		return true;
	}

	/** Splits on a separator, keeping released characters (the release character stays in the parts). */
	private Vector<String> split(String s, char sep) {
		// The returned vector always has at least one part: "" gives [""], and with release '?'
		// splitting "A?+B+C" on '+' gives ["A?+B", "C"].
		Vector<String> parts = new Vector<String>();
		int from = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (releaseChar != 0 && c == releaseChar) {
				i++;
			} else if (c == sep) {
				parts.add(s.substring(from, i));
				from = i + 1;
			}
		}
		parts.add(s.substring(from));
		return parts;
	}

	private String unescape(String s) {
		// Removes each release character and keeps the one after it, so "A?+B" becomes "A+B"; a
		// release character at the very end is kept.
		if (releaseChar == 0 || s.indexOf(releaseChar) < 0) return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == releaseChar && i + 1 < s.length()) c = s.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- segments

	private static boolean isEnvelope(String tag) {
		switch (tag) {
			case "ISA": case "GS": case "ST": case "SE": case "GE": case "IEA":
			case "UNA": case "UNB": case "UNG": case "UNH": case "UNT": case "UNE": case "UNZ":
				return true;
			default:
				return false;
		}
	}

	private static String field(Vector<String> parts, int i) {
		// An element the segment does not have reads as empty, like one given empty.
		return i < parts.size() ? parts.get(i) : "";
	}

	private String component(Vector<String> parts, int i, int c) {
		Vector<String> comps = split(field(parts, i), componentSep);
		// Picks component c of element i, unescaped and trimmed; missing components are "".
		return unescape(c < comps.size() ? comps.get(c) : "").trim();
	}

	private void reportUna(String una) {
		// UNA counts as a segment and is reported with no elements; level goes back to none since
		// UNA stands before its UNB.
		segmentCount++;
		maxLength = Math.max(maxLength, una.length());
		text = una;
		flags = FLAG_ENVELOPE;
		level = ParserOptions.PART_INTERCHANGE_HEADER;
		elements = new Vector<ElementDescriptor>();
		callback.startRecord("UNA", "UNA", segmentCount, una);
		callback.endRecord();
		callback.addSegment(segmentCount, "UNA", level, "UNA", "", "", una, flags);
		level = ParserOptions.PART_NONE;
	}

	private void processSegment(String seg) {
		segmentCount++;
		maxLength = Math.max(maxLength, seg.length());
		text = seg;
		flags = 0;
		// Part 0 is the tag and part i is element i, so element numbers match the standard's
		// numbering.
		Vector<String> parts = split(seg, elementSep);
		String tag = parts.get(0);
		// A tag is an upper-case letter and one or two upper-case letters or digits: "N1" and
		// "UNB" pass, "n1" and "ABCD" throw.
		if (!tag.matches("[A-Z][A-Z0-9]{1,2}")) {
			throw new WrappedException(301, "Malformed segment " + segmentCount + ": '" + preview(seg) + "' does not start with a segment tag.");
		}
		// In SCOPE_NONE each segment is reported as a plain transaction segment with no envelope
		// or order checks, using only definitions from save.
		if (scope == ParserOptions.SCOPE_NONE) {
			level = ParserOptions.PART_TRANSACTION_SEGMENT;
			emitSegment(tag, parts, tag, recordDef(null, tag));
			return;
		}
		// Counted before dispatch so the trailer counts itself; ST, BEG, SE gives 1 from the
		// header plus 1 plus 1, matching SE01 "3".
		if (inTransaction) {
			segmentsInTransaction++;
			body.append(segmentTerm).append(seg);
		}
		switch (tag) {
			case "ISA": case "UNB": interchangeHeader(tag, parts, seg); break;
			case "GS": case "UNG": groupHeader(tag, parts, seg); break;
			case "ST": case "UNH": transactionHeader(tag, parts, seg); break;
			case "SE": case "UNT": transactionTrailer(tag, parts, seg); break;
			case "GE": case "UNE": groupTrailer(tag, parts, seg); break;
			case "IEA": case "UNZ": interchangeTrailer(tag, parts, seg); break;
			default:
				// Any non-envelope segment needs an open transaction, in every scope but NONE.
				if (!inTransaction) {
					throw new WrappedException(302, "Segment " + tag + " (segment " + segmentCount + ") is outside a transaction.");
				}
				bodySegment(tag, parts);
		}
	}

	private void expectEnvelope(boolean ok, String tag) {
		// In SCOPE_TRANSACTION only transaction headers and trailers are accepted; interchange and
		// group segments throw here.
		if (!ok || scope == ParserOptions.SCOPE_TRANSACTION && !tag.equals("ST") && !tag.equals("SE") && !tag.equals("UNH") && !tag.equals("UNT")) {
			throw new WrappedException(302, "Segment " + tag + " (segment " + segmentCount + ") is not expected here.");
		}
	}

	private void checkTrailer(String tag, String what, String count, int expected, String control, String expectedControl) {
		// Counts are compared as text, so a trailer giving "03" for 3 segments fails.
		if (!count.equals(String.valueOf(expected))) {
			throw new WrappedException(305, tag + " gives " + count + " " + what + " but there are " + expected + ".");
		}
		if (!control.equals(expectedControl)) {
			throw new WrappedException(305, tag + " gives control number " + control + " but the header has " + expectedControl + ".");
		}
	}

	private void interchangeHeader(String tag, Vector<String> parts, String seg) {
		// The standard was set when the delimiters were found, so an ISA is accepted only under
		// X12 delimiters and a UNB only under EDIFACT ones.
		expectEnvelope(!inInterchange && (standard == X12) == tag.equals("ISA"), tag);
		if (scope == ParserOptions.SCOPE_INTERCHANGE && interchangeCount > 0) {
			throw new WrappedException(302, "Only one interchange is allowed in scope INTERCHANGE.");
		}
		inInterchange = true;
		interchangeCount++;
		interchangeTag = tag;
		groupCount = messagesInInterchange = 0;
		header = seg;
		if (tag.equals("ISA")) {
			// ISA06 is the sender, ISA08 the receiver and ISA13 the control number; for UNB the
			// first components of UNB02 and UNB03 and element UNB05.
			sourceId = unescape(field(parts, 6)).trim();
			targetId = unescape(field(parts, 8)).trim();
			interchangeControl = field(parts, 13).trim();
		} else {
			sourceId = component(parts, 2, 0);
			targetId = component(parts, 3, 0);
			interchangeControl = unescape(field(parts, 5)).trim();
		}
		// The interchange's standard and delimiters, then sender, receiver and control number, go
		// out before startGroup so the callback has them first.
		callback.setPair("Standard", getProperty("Standard"));
		for (int i = 0; i < 5; i++) {
			callback.setPair(INFO[i], getProperty(INFO[i]));
		}
		callback.setPair("SenderId", sourceId);
		callback.setPair("ReceiverId", targetId);
		callback.setPair("ControlNumber", interchangeControl);
		// The header is reported at the header level; segments after it belong to the interchange
		// level.
		level = ParserOptions.PART_INTERCHANGE_HEADER;
		callback.startGroup(tag, tag, seg);
		envelopeSegment(tag, parts);
		level = ParserOptions.PART_INTERCHANGE;
	}

	private void groupHeader(String tag, Vector<String> parts, String seg) {
		// EDIFACT allows a UNG only before any message stands directly in the interchange.
		expectEnvelope(inInterchange && !inGroup && !inTransaction && tag.equals(standard == X12 ? "GS" : "UNG")
				&& (standard == X12 || messagesInInterchange == 0), tag);
		inGroup = true;
		groupCount++;
		transactionsInGroup = 0;
		if (tag.equals("GS")) {
			// GS06 is the control number and GS08 the version; for UNG the control is UNG05 and
			// the version joins the first two components of UNG07.
			groupControl = field(parts, 6).trim();
			groupVersion = field(parts, 8).trim();
		} else {
			groupControl = unescape(field(parts, 5)).trim();
			groupVersion = component(parts, 7, 0) + component(parts, 7, 1);
		}
		level = ParserOptions.PART_FUNCTIONAL_GROUP_HEADER;
		callback.startGroup(tag, tag, seg);
		envelopeSegment(tag, parts);
		level = ParserOptions.PART_FUNCTIONAL_GROUP;
	}

	private void transactionHeader(String tag, Vector<String> parts, String seg) {
		boolean bare = scope == ParserOptions.SCOPE_TRANSACTION;
		// A bare transaction needs no enclosing envelope; otherwise ST needs an X12 group and UNH
		// an EDIFACT interchange, in a group or while no group has been opened.
		expectEnvelope(!inTransaction && (bare || (tag.equals("ST") ? inGroup && standard == X12
				: inInterchange && standard == EDIFACT && (inGroup || groupCount == 0))), tag);
		inTransaction = true;
		segmentsInTransaction = 1;
		transactionsInGroup++;
		messagesInInterchange++;
		transactionTag = tag;
		body.setLength(0);
		body.append(seg);
		if (tag.equals("ST")) {
			messageType = field(parts, 1).trim();
			transactionControl = field(parts, 2).trim();
			// An empty ST03 takes the version from the group's GS08.
			version = field(parts, 3).trim().isEmpty() ? groupVersion : field(parts, 3).trim();
		} else {
			transactionControl = unescape(field(parts, 1)).trim();
			messageType = component(parts, 2, 0);
			// The version joins the UNH02 version and release components, for example "D" and
			// "96A" give "D96A".
			version = component(parts, 2, 1) + component(parts, 2, 2);
		}
		// A grammar is looked up only when Validate is on; without one the transaction is read
		// unchecked.
		txSchema = isEnabled("Validate") ? findSchema(messageType, version) : null;
		stack = new Vector<Frame>();
		if (txSchema != null) {
			// A synthetic root holds the grammar's top segment; its frame starts at pos -1 so the
			// header itself is placed by findMove as the first child.
			SegmentDef top = new SegmentDef();
			top.addSegment(txSchema.getSegment());
			stack.add(new Frame(top, -1, 0));
		}
		level = ParserOptions.PART_TRANSACTION_HEADER;
		callback.startGroup(tag, tag, seg);
		// The header goes through bodySegment so that it takes its place in the grammar and is
		// reported with the transaction path.
		bodySegment(tag, parts);
		level = ParserOptions.PART_TRANSACTION;
	}

	private void transactionTrailer(String tag, Vector<String> parts, String seg) {
		expectEnvelope(inTransaction && tag.equals(transactionTag.equals("ST") ? "SE" : "UNT"), tag);
		level = ParserOptions.PART_TRANSACTION_FOOTER;
		// The trailer is reported before its counts are checked, so the callback sees it even when
		// the check throws.
		bodySegment(tag, parts);
		checkTrailer(tag, "segments", field(parts, 1).trim(), segmentsInTransaction, unescape(field(parts, 2)).trim(), transactionControl);
		callback.endGroup(transactionTag, transactionTag, seg);
		inTransaction = false;
		txSchema = null;
		stack = null;
		// After a trailer the level goes back to the innermost envelope still open.
		level = inGroup ? ParserOptions.PART_FUNCTIONAL_GROUP : inInterchange ? ParserOptions.PART_INTERCHANGE : ParserOptions.PART_NONE;
	}

	private void groupTrailer(String tag, Vector<String> parts, String seg) {
		expectEnvelope(inGroup && !inTransaction && tag.equals(standard == X12 ? "GE" : "UNE"), tag);
		level = ParserOptions.PART_FUNCTIONAL_GROUP_FOOTER;
		envelopeSegment(tag, parts);
		checkTrailer(tag, "transactions", field(parts, 1).trim(), transactionsInGroup, unescape(field(parts, 2)).trim(), groupControl);
		String group = tag.equals("GE") ? "GS" : "UNG";
		callback.endGroup(group, group, seg);
		inGroup = false;
		level = ParserOptions.PART_INTERCHANGE;
	}

	private void interchangeTrailer(String tag, Vector<String> parts, String seg) {
		expectEnvelope(inInterchange && !inGroup && !inTransaction && tag.equals(standard == X12 ? "IEA" : "UNZ"), tag);
		level = ParserOptions.PART_INTERCHANGE_FOOTER;
		envelopeSegment(tag, parts);
		// IEA01 always counts groups; UNZ01 counts groups when there were any, otherwise messages:
		// UNB, UNH, UNT, UNH, UNT, UNZ expects 2.
		int expected = tag.equals("IEA") || groupCount > 0 ? groupCount : messagesInInterchange;
		checkTrailer(tag, tag.equals("IEA") || groupCount > 0 ? "groups" : "messages", field(parts, 1).trim(), expected,
				unescape(field(parts, 2)).trim(), interchangeControl);
		callback.endGroup(interchangeTag, interchangeTag, seg);
		inInterchange = false;
		level = ParserOptions.PART_NONE;
		clearDelimiters(); // the next interchange declares its own
	}

	private void envelopeSegment(String tag, Vector<String> parts) {
		flags = FLAG_ENVELOPE;
		emitSegment(tag, parts, tag, recordDef(null, tag));
	}

	private RecordDef recordDef(RecordStructure schema, String tag) {
		// The grammar's own definition wins; a definition from save is used for segments it does
		// not cover.
		RecordDef def = schema == null ? null : schema.getRecordDef(tag);
		return def != null ? def : (RecordDef) savedRecordDefs.get(tag);
	}

	/** A segment of a transaction (ST and SE included): placed in the grammar, then reported. */
	private void bodySegment(String tag, Vector<String> parts) {
		// Headers and footers keep their level; other segments start as plain transaction
		// segments.
		if (level != ParserOptions.PART_TRANSACTION_HEADER && level != ParserOptions.PART_TRANSACTION_FOOTER) {
			level = ParserOptions.PART_TRANSACTION_SEGMENT;
		}
		if (isEnvelope(tag)) flags |= FLAG_ENVELOPE;
		// Without a grammar the path is the transaction tag alone for the header, else tag under
		// it, such as "ST/N1".
		String path = transactionTag.equals(tag) ? tag : transactionTag + "/" + tag;
		if (txSchema != null) {
			Move move = findMove(stack, tag);
			// The position is left unchanged, so segments after an unknown one are still placed
			// from where the grammar stood.
			if (move == null) {
				flags |= FLAG_UNKNOWN;
				problem(303, "Segment " + tag + " (segment " + segmentCount + ") is not allowed here by the " + txSchema.getFilePrefix() + " grammar.");
				path = pathOf(stack) + "/" + tag;
			} else {
				for (String missing : move.missing) {
					problem(304, missing);
				}
				// Loops the segment leaves are ended before it is reported, innermost first, with
				// paths computed before the stack was cut.
				for (int i = 0; i < move.closed.size(); i++) {
					callback.endGroup(move.closed.get(i).getTag(), move.closedPaths.get(i), "");
				}
				stack = move.stack;
				path = pathOf(stack);
				if (move.opened != null) {
					flags |= FLAG_LOOP_START;
					// A segment that opens a loop is reported at the loop level and starts a group
					// named after it.
					if (level == ParserOptions.PART_TRANSACTION_SEGMENT) level = ParserOptions.PART_TRANSACTION_LOOP;
					callback.startGroup(tag, path, text);
				}
			}
		}
		emitSegment(tag, parts, path, recordDef(txSchema, tag));
	}

	private void problem(int code, String msg) {
		// When not strict the latest problem replaces message, and the segment is flagged invalid.
		if (strict) {
			throw new WrappedException(code, msg);
		}
		flags |= FLAG_INVALID;
		message = msg;
		callback.setCode(code, msg);
		callback.setMessage(msg);
	}

	private static String pos(int i) {
		// Two-digit positions: 1 gives "01" and 12 gives "12", as in element references like N101.
		return i < 10 ? "0" + i : String.valueOf(i);
	}

	/** Builds the element descriptors, reports the segment and its elements, and checks them. */
	private void emitSegment(String tag, Vector<String> parts, String path, RecordDef def) {
		// Descriptors come first: one per simple element and one per component of a defined
		// composite, for the larger of the defined and present element counts. Definitions for N1
		// of three elements whose second is a two-part composite give N101, N10201, N10202 and
		// N103, even when only two elements are present.
		Vector<ElementDef> defs = def == null ? new Vector<ElementDef>() : def.getDataElements();
		boolean check = def != null && isEnabled("Validate");
		Vector<ElementDescriptor> list = new Vector<ElementDescriptor>();
		int count = Math.max(defs.size(), parts.size() - 1);
		for (int i = 1; i <= count; i++) {
			ElementDef d = i <= defs.size() ? defs.get(i - 1) : null;
			String ref = tag + pos(i);
			String name = d == null ? ref : d.getName();
			if (d != null && d.isComposite()) {
				for (int c = 1; c <= d.getElements().size(); c++) {
					ElementDef cd = d.getElements().get(c - 1);
					list.add(new ElementDescriptor(cd.getName(), ref + pos(c), path + "/" + name + "/" + cd.getName(), cd));
				}
			} else {
				list.add(new ElementDescriptor(name, ref, path + "/" + name, d));
			}
		}
		elements = list;
		callback.startRecord(tag, path, segmentCount, text);
		// Only segments with a definition are checked, and only while Validate is on.
		if (check && parts.size() - 1 > defs.size()) {
			problem(304, "Segment " + tag + " has " + (parts.size() - 1) + " elements; the grammar allows " + defs.size() + ".");
		}
		// Index in list of the first descriptor of element i; it advances by the number of
		// descriptors the element has.
		int leaf = 0;
		for (int i = 1; i <= count; i++) {
			ElementDef d = i <= defs.size() ? defs.get(i - 1) : null;
			String raw = field(parts, i);
			String ref = tag + pos(i);
			String name = d == null ? ref : d.getName();
			String epath = path + "/" + name;
			// An undefined element counts as composite when it holds the component separator; ISA
			// is exempt because ISA16 holds that separator itself.
			boolean composite = d != null ? d.isComposite() : !tag.equals("ISA") && split(raw, componentSep).size() > 1;
			int leaves = d != null && d.isComposite() ? d.getElements().size() : 1;
			// An empty element yields no value event; a mandatory one is a problem when checked.
			if (raw.isEmpty()) {
				if (check && d != null && d.isMandatory()) problem(304, "Mandatory element " + name + " (" + ref + ") of " + tag + " is missing.");
				leaf += leaves;
				continue;
			}
			// ISA is exempt because ISA11 holds the repetition separator. Repetitions of
			// composites go to addDetail only, unsplit, with no descriptor occurrence or check.
			Vector<String> reps = repetitionSep != 0 && !tag.equals("ISA") ? split(raw, repetitionSep) : null;
			if (reps != null && reps.size() > 1) {
				for (String r : reps) {
					if (!composite) {
						ElementDescriptor ed = leaf < list.size() ? list.get(leaf) : null;
						if (ed != null) ed.addOccurrence(unescape(r));
						if (check && ed != null) checkValue(ed, unescape(r));
					}
					callback.addDetail(name, epath, unescape(r), r);
				}
			} else if (composite) {
				// An undefined composite has one descriptor, which takes the whole unescaped
				// value.
				if (d == null) list.get(leaf).addOccurrence(unescape(raw));
				callback.startSection(name, epath, i, raw);
				Vector<String> comps = split(raw, componentSep);
				if (check && comps.size() > leaves) problem(304, "Composite " + name + " of " + tag + " has " + comps.size() + " components; the grammar allows " + leaves + ".");
				// Defined composites are walked over all their components so missing mandatory
				// ones are found; undefined ones only over those present.
				for (int c = 1; c <= Math.max(comps.size(), d == null ? 0 : leaves); c++) {
					ElementDef cd = d != null && c <= leaves ? d.getElements().get(c - 1) : null;
					String craw = c <= comps.size() ? comps.get(c - 1) : "";
					String cname = cd == null ? ref + pos(c) : cd.getName();
					// Only components the grammar defines have a descriptor; extra ones are
					// reported but not checked.
					ElementDescriptor ed = d != null && c <= leaves ? list.get(leaf + c - 1) : null;
					if (craw.isEmpty()) {
						if (check && cd != null && cd.isMandatory()) problem(304, "Mandatory component " + cname + " of " + name + " in " + tag + " is missing.");
						continue;
					}
					String v = unescape(craw);
					if (ed != null) {
						ed.addOccurrence(v);
						if (check) checkValue(ed, v);
					}
					callback.addField(cname, epath + "/" + cname, v, craw);
				}
			} else {
				String v = unescape(raw);
				ElementDescriptor ed = list.get(leaf);
				ed.addOccurrence(v);
				if (check) checkValue(ed, v);
				callback.addValue(name, epath, v);
			}
			leaf += leaves;
		}
		callback.endRecord();
		// The summary comes after endRecord, with the segment's final flags, including any set
		// while checking elements.
		callback.addSegment(segmentCount, tag, level, path, messageType, version, text, flags);
	}

	/** Checks a value against the (possibly changed) lengths and the data type of its descriptor. */
	private void checkValue(ElementDescriptor ed, String v) {
		// Types starting with N, and R, are numeric; R and plain N may hold a decimal mark, other
		// N types such as N2 only digits and a sign. Lengths count what is left after removing
		// sign, point and comma: R "-12.50" is numeric with length 4.
		String t = ed.getType().toUpperCase();
		boolean numeric = t.startsWith("N") || t.equals("R");
		boolean decimal = t.equals("R") || t.equals("N");
		String digits = numeric ? v.replace("-", "").replace(".", "").replace(",", "") : v;
		if (numeric && !(decimal ? v.matches("-?(\\d+([.,]\\d*)?|[.,]\\d+)") : v.matches("-?\\d+"))) {
			problem(304, "Element " + ed.getCode() + " (" + ed.getName() + ") must be numeric: '" + v + "'.");
		} else if ((t.equals("DT") || t.equals("TM")) && !v.matches("\\d+")) {
			problem(304, "Element " + ed.getCode() + " (" + ed.getName() + ") must be a " + ed.getTypeName().toLowerCase() + " of digits: '" + v + "'.");
		}
		// A length of 0 or less means no maximum; the minimum is checked only when the maximum
		// holds.
		if (ed.getLength() > 0 && digits.length() > ed.getLength()) {
			problem(304, "Element " + ed.getCode() + " (" + ed.getName() + ") is longer than " + ed.getLength() + ": '" + v + "'.");
		} else if (digits.length() < ed.getMinLength()) {
			problem(304, "Element " + ed.getCode() + " (" + ed.getName() + ") is shorter than " + ed.getMinLength() + ": '" + v + "'.");
		}
	}

	// ---------------------------------------------------------------- grammar position

	/** One level of the structure: the segments nested under def, the one reached (pos) and its count. */
	private static final class Frame {
		/**
		 * pos indexes def's nested segments, -1 before the first; count is how many times the
		 * segment at pos has occurred in a row.
		 */
		final SegmentDef def;
		int pos;
		int count;

		Frame(SegmentDef def, int pos, int count) {
			this.def = def;
			this.pos = pos;
			this.count = count;
		}

		SegmentDef current() {
			// Null at pos -1, which only the root frame has before the transaction header.
			return pos >= 0 ? def.getSegments().get(pos) : null;
		}
	}

	/** Where a segment takes the position: the new stack, the loops it closes and the one it opens. */
	private static final class Move {
		/**
		 * findMove fills this for one segment; the caller takes stack only if it accepts the move,
		 * and missing lists problems to report.
		 */
		Vector<Frame> stack;
		final Vector<SegmentDef> closed = new Vector<SegmentDef>();
		final Vector<String> closedPaths = new Vector<String>();
		SegmentDef opened;
		final Vector<String> missing = new Vector<String>();
	}

	private static String pathOf(Vector<Frame> stack) {
		// Tags of the current segment of each frame from the root inward, stopping at a frame not
		// yet positioned: frames on ST, N1 and N3 give "ST/N1/N3".
		StringBuilder sb = new StringBuilder();
		for (Frame f : stack) {
			if (f.pos < 0) break;
			if (sb.length() > 0) sb.append('/');
			sb.append(f.current().getTag());
		}
		return sb.toString();
	}

	private static void skipped(Move m, SegmentDef parent, int from, int to) {
		for (int i = from; i < to; i++) {
			SegmentDef s = parent.getSegments().get(i);
			// Segments passed over between from and to that require at least one occurrence are
			// recorded as missing.
			if (s.getMinOccurs() > 0) m.missing.add("Mandatory segment " + s.getTag() + " is missing.");
		}
	}

	private static int findChild(SegmentDef parent, int from, String tag) {
		Vector<SegmentDef> kids = parent.getSegments();
		// Math.max lets a from of -1 start at the first child.
		for (int i = Math.max(from, 0); i < kids.size(); i++) {
			if (tag.equals(kids.get(i).getTag())) return i;
		}
		return -1;
	}

	/**
	 * Finds the segment's place: first among the segments nested under the current one (entering
	 * its loop), then as a repeat or a later sibling at each level from the innermost out (leaving
	 * loops). Returns null when the grammar has no place for it.
	 */
	private Move findMove(Vector<Frame> current, String tag) {
		// Frames are copied so the caller's stack is left as it was; isAllowed relies on this to
		// test a segment without moving the position.
		Vector<Frame> s = new Vector<Frame>();
		for (Frame f : current) s.add(new Frame(f.def, f.pos, f.count));
		Move m = new Move();
		Frame top = s.lastElement();
		SegmentDef cur = top.current();
		// A segment nested under the current one enters its loop; mandatory children before it are
		// missing.
		if (cur != null && cur.hasLevels()) {
			int i = findChild(cur, 0, tag);
			if (i >= 0) {
				skipped(m, cur, 0, i);
				s.add(new Frame(cur, i, 1));
				// The new frame is marked as an opened loop only when the segment reached has
				// children of its own.
				m.opened = cur.getSegments().get(i).hasLevels() ? cur.getSegments().get(i) : null;
				m.stack = s;
				return m;
			}
		}
		for (int lv = s.size() - 1; lv >= 0; lv--) {
			Frame f = s.get(lv);
			SegmentDef now = f.current();
			// The same segment again is a repeat only while its count is below its maximum;
			// otherwise a later sibling of that tag is looked for.
			boolean repeat = now != null && tag.equals(now.getTag()) && f.count < now.getMaxOccurs();
			int target = repeat ? f.pos : findChild(f.def, f.pos + 1, tag);
			if (target < 0) continue;
			// Every level deeper than the one matched is left: too few occurrences of its current
			// segment and mandatory segments after it are missing.
			for (int j = s.size() - 1; j >= lv; j--) {
				Frame g = s.get(j);
				SegmentDef c = g.current();
				if (c == null) continue;
				if (j > lv) {
					if (g.count < c.getMinOccurs()) m.missing.add("Segment " + c.getTag() + " occurs " + g.count + " times; at least " + c.getMinOccurs() + " are required.");
					skipped(m, g.def, g.pos + 1, g.def.getSegments().size());
				}
				// the loop opened by the current segment of each level ends here (not the transaction root)
				if (c.hasLevels() && j > 0) {
					m.closed.add(c);
					m.closedPaths.add(pathOf(new Vector<Frame>(s.subList(0, j + 1))));
				}
			}
			// Frames deeper than the matched level are dropped.
			s.setSize(lv + 1);
			if (!repeat) {
				// Moving on to a later sibling finishes the current segment, so its minimum and
				// the mandatory segments skipped over are checked.
				if (now != null && f.count < now.getMinOccurs()) m.missing.add("Segment " + now.getTag() + " occurs " + f.count + " times; at least " + now.getMinOccurs() + " are required.");
				skipped(m, f.def, f.pos + 1, target);
			}
			f.count = repeat ? f.count + 1 : 1;
			f.pos = target;
			SegmentDef reached = f.current();
			// Reaching a segment with children at a nested level opens its loop; at level 0 it is
			// the transaction's root, which needs no group of its own.
			m.opened = reached.hasLevels() && lv > 0 ? reached : null;
			m.stack = s;
			return m;
		}
		// No level has a place for the tag, so the caller treats it as unknown.
		return null;
	}
}
