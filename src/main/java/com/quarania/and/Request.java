/*
 * Holds one load request: its key, timing, retry counters and the state the loader uses to
 * schedule it. splitKey cuts the key into prefix, infix and suffix using per-channel separators
 * from Config. mergeWith can fold another request's infix or suffix into this key so one request
 * covers both. keyTable caches the index markers that merged suffixes use to point back to an
 * infix field by number. recordAttempt and log keep the timing that the loader compares against
 * intervals and timeouts.
 */
package com.quarania.and;

import java.io.InputStream;

public class Request  {
	public static int instanceCounter;  // total requests ever created
	/**
	 * Set from the first request's creation time; log uses it as a base for elapsed times.
	 */
	protected static long startTime;
	static String[][] keyTable;  // index markers per [channel][index]

  static {
        // Builds all 2 x 512 index markers once at class load, so mergeWith can look them up by
        // channel and field number.
        keyTable = new String[2][512];
        for (int ch = 0; ch < 2; ch++) {
            for (int idx = 0; idx < 512; idx++) {
                Request.keyTable[ch][idx] = Config.indexOpen[ch] + idx + Config.indexClose[ch];
            }
        }
  }
	protected String prefix;    // part of key before the infix separator
	public InputStream stream;
	public long intervalMs;
	public final int type;            // request type
	public int serial;
	public int channel;
	protected String suffix;    // part of key after the suffix separator
	public int attempts;
	public String infix;     // part of key between the two separators
	public String tag;
	public String key;           // full key: prefix, infix and suffix
	public String alias;
	public int failCount;
	/**
	 * Zero means no attempt time; takeReadyEntry only times out requests with a nonzero value.
	 */
	protected long lastAttemptTime;
	public long readyTime;
	public long startedAt;
	String groupKey;
	public ObjectArrayList    queue;
	StreamFilter             callback;
	public HttpLink                origin;
	public int softTimeout;
	public int                   timeoutMs;
	public HttpWorker                     entry;
	public boolean         persistent;
	public long             createdAt;
	/**
	 * Set from the key by splitKey and mergeWith; mergeWith folds only while this value, or the
	 * sum for both requests, stays below 800.
	 */
	protected int        hashValue;
	public boolean      legacy;
	public boolean      flagged;
	private int state;            // state code (begins at 0)

	public long getDuration() {
		// Zero until startedAt is set; after that, the span from the start to the last recorded
		// attempt.
		return (this.startedAt > 0L) ? (this.lastAttemptTime - this.startedAt) : 0L;
	}
	public Request(StreamFilter callback, HttpLink origin, String key, String groupKey, int type, int channel)
	{
		this.type = type;
		this.callback = callback;
		this.origin = origin;
		this.key = key;
		this.alias = "";
		this.groupKey = groupKey;
		this.state = 0;
		// Taken from the static counter, so the first request gets serial 1.
		this.serial = ++instanceCounter;
		this.suffix = "";
		this.infix = "";
		this.prefix = "";
		this.createdAt = Config.now();
		if (Request.startTime == 0L)
			Request.startTime = this.createdAt;
		this.softTimeout = 70000;
		this.timeoutMs = 90000;
		this.legacy = (type == 13 || type == 14);
		this.channel = channel;
	}
	
	public void setState(int i) {
		this.state = i;
	}

	public void setInterval(long interval) {
		this.intervalMs = interval;
	}
	public void recordAttempt(long dt, String string, boolean markReady) {
		if (string != null) {
			// The reason is logged before the time changes, so the line shows the time since the
			// previous attempt.
			this.log(string, false);
		}

		this.lastAttemptTime = dt;
		if (markReady) {
			// readyTime moves only with markReady; takeReadyEntry copies it into recentStamps.
			this.readyTime = dt;
		}

	}
	public void log(String reason, boolean force) {
		// Prints only when debug is on or force is set: serial, attempts, reason, ms since
		// creation, since the first request and since the last attempt, then the alias if there is
		// an origin and a non-empty alias, else the key.
		if (BaseActivity.debug || force) {
			final long dt = Config.now();
			System.out.println("--" 
					+ this.serial + "," + this.attempts + " " + reason + " "
					+ (dt - this.createdAt) + "," + (dt - Request.startTime) + ","
					+ ((this.lastAttemptTime != 0L) ? (dt - this.lastAttemptTime) : 0L) + " " 
					+ ((this.origin != null && this.alias != null && this.alias.length() != 0) ? this.alias : this.key));
		}
	}
	// Returns true if other is covered by this request; with force, tries to fold other's
	// infix or suffix into this key
	public boolean mergeWith(Request other, boolean force) {
		// A null key, a group key on either side or the same object never merges.
		if (this.key != null && other != null && this.groupKey == null && other.groupKey == null && other != this) {
			// same needs equal keys and both requests one-off or both periodic; intervals 0 and
			// 5000 are not same even with equal keys.
			boolean same = this.key.equals(other.key) && (this.intervalMs == 0L && other.intervalMs == 0L || this.intervalMs != 0L && other.intervalMs != 0L);
			if (force && !same) {
				// Folding needs identical prefixes.
				if (!this.prefix.equals(other.prefix)) {
					return false;
				}

				// Equal infixes: the other suffix is appended unless already contained. This is
				// skipped when the infix has several ';' fields and the suffix already has a
				// suffix mark.
				if (this.hashValue < 800 && this.infix.equals(other.infix) && (this.infix.indexOf(59) < 0 || this.suffix.indexOf(Config.suffixMarks[this.channel]) < 0)) {
					if (this.suffix.indexOf(other.suffix) >= 0) {
						return true;
					}

					this.key = String.valueOf(this.key) + other.suffix;
					this.splitKey();
					return true;
				}

				// Equal suffixes: the other infix is added as a new ';' field unless it already is
				// a whole field; infix "a;b" with "b" stays, with "c" becomes "a;b;c".
				if (other.hashValue + this.hashValue < 800 && this.suffix.equals(other.suffix)) {
					if (!this.infix.equals(other.infix)) {
						int infixLength = this.infix.length();
						int otherLength = other.infix.length();
						int pos = this.infix.indexOf(other.infix);
						while (true) {
							if (pos < 0) {
								String separator = Config.infixSeparators[this.channel];

								// Channel 1 keys whose prefix has '?' after position 0 use the
								// third separator, which splitKey also accepts for channel 1.
								if (this.channel == 1 && this.prefix.indexOf(63) > 0)
									separator = Config.infixSeparators[2];

								this.key = String.valueOf(this.prefix) + separator + this.infix 
										+ ';' + other.infix + Config.suffixSeparators[this.channel] + this.suffix;
								this.splitKey();
								break;
							}

							// A match counts only when bounded by ';' or the string ends on both
							// sides, so field "b" is not found inside "ab".
							if ((infixLength == pos + otherLength || this.infix.charAt(pos + otherLength) == ';') && (pos == 0 || this.infix.charAt(pos - 1) == ';')) {
								return true;
							}

							pos = this.infix.indexOf(other.infix, pos + 1);
						}
					}
					return true;
				}

				// Different infix and suffix: infix fields are combined, and each added suffix is
				// tagged with an index marker naming its infix field.
				if (other.hashValue + this.hashValue < 800 && this.suffix != null && other.suffix != null) {
					String infixes = null;
					String added = null;
					String suffixes = this.suffix;
					String addedSuffix = other.suffix;
					// The side whose suffix has no index marker is added; if neither has one, the
					// shorter infix goes into the longer. If both have markers, infixes stays null
					// and nothing is folded.
					if (addedSuffix.indexOf(Config.indexOpen[this.channel]) < 0) {
						if (suffixes.indexOf(Config.indexOpen[this.channel]) < 0 && this.infix.length() < other.infix.length()) {
							infixes = other.infix;
							added = this.infix;
							suffixes = other.suffix;
							addedSuffix = this.suffix;
						} else {
							infixes = this.infix;
							added = other.infix;
						}
					} else if (suffixes.indexOf(Config.indexOpen[this.channel]) < 0) {
						infixes = other.infix;
						added = this.infix;
						suffixes = other.suffix;
						addedSuffix = this.suffix;
					}

					if (infixes != null && suffixes != null) {
						String[] parts = null;
						int partCount = 1;
						if (added.indexOf(59) > 0) {
							parts = added.split(";");
							partCount = parts.length;
						}

						int length = infixes.length();
						int count = 1;
						for (int idx = 0; idx < length; ++idx) {
							if (infixes.charAt(idx) == ';') {
								++count;
							}
						}

						// The fold stops at 256 fields in total; 250 existing plus 6 added returns
						// false.
						if (count + partCount >= 256) {
							return false;
						}

						for (int p = 0; p < partCount; ++p) {
							String part = null;
							if (parts == null) {
								part = added;
							} else {
								part = parts[p];
							}

							int partLength = part.length();
							int pos = infixes.indexOf(part);
							int fieldIndex = 0;
							// Searches for the part as a whole field; fieldIndex becomes the
							// number of ';' before it.
							while (pos >= 0) {
								if (length == pos + partLength || infixes.charAt(pos + partLength) == ';') {
									if (pos == 0 || infixes.charAt(pos - 1) == ';') {
										// position of the existing part among the infix fields
										fieldIndex = 0;
										for (int idx = 0; idx < pos; ++idx) {
											if (infixes.charAt(idx) == ';') {
												++fieldIndex;
											}
										}
										part = null;
										break;
									}

									pos = infixes.indexOf(part, pos + 1);
									continue;
								}

								pos = infixes.indexOf(part, pos + 1);
							}

							if (fieldIndex > 256) {
								return false;
							}

							// A new field gets the next number: with fields "a;b", adding "c"
							// gives infix "a;b;c" and appends marker 2 plus the added suffix.
							if (part != null) {
								infixes = String.valueOf(infixes) + ';' + part;
								String marker = String.valueOf(Config.indexOpen[this.channel]) + count + Config.indexClose[this.channel];
								suffixes = String.valueOf(suffixes) + marker + addedSuffix;
								length = infixes.length();
								++count;
							} else {
								// For an existing field, the added suffix goes right after its
								// marker when that marker is found past position 0; otherwise the
								// marker, the added suffix and the part of the suffix before the
								// first suffix mark are appended.
								String marker = keyTable[this.channel][fieldIndex];
								int markerPos = suffixes.indexOf(marker);
								if (markerPos > 0) {
									markerPos += marker.length();
									suffixes = String.valueOf(suffixes.substring(0, markerPos)) + addedSuffix + suffixes.substring(markerPos);
								} else {
									String head = suffixes;
									if (suffixes.indexOf(Config.suffixMarks[this.channel]) > 0) {
										head = suffixes.substring(0, suffixes.indexOf(Config.suffixMarks[this.channel]));
									}

									suffixes = String.valueOf(suffixes) + Config.indexOpen[this.channel] + fieldIndex + Config.indexClose[this.channel]
											+ addedSuffix + head;
								}
							}
						}

						this.infix = infixes;
						this.suffix = suffixes;
						String separator = Config.infixSeparators[this.channel];
						if (this.channel == 1 && this.prefix.indexOf(63) > 0)
							separator = Config.infixSeparators[2];
						this.key = String.valueOf(this.prefix) + separator + infixes + Config.suffixSeparators[this.channel] + suffixes;
						// hashValue is recomputed here because the key is built without calling
						// splitKey.
						this.hashValue = Config.hash(this.key);
						return true;
					}
				}
			}

			// Without force, or when no fold case applies, only exact sameness is reported.
			return same;
		} else {
			return false;
		}
	}

	public int getState() {
		return this.state;
	}

	 // Splits key into prefix, infix and suffix
	 public void splitKey()
	 {
		 // Without any separator the whole key becomes the prefix and hashValue keeps its old
		 // value.
		 int idx = this.key.indexOf(Config.infixSeparators[this.channel]);
		 int len = this.key.length();
		 if (this.channel == 1 && idx < 0) {
			 idx = this.key.indexOf(Config.infixSeparators[2]);
		 }

		 if (idx < 0) {
			 this.prefix = this.key;
			 this.suffix = "";
			 this.infix = "";
		 } else {
			 this.prefix = this.key.substring(0, idx);
			 idx += Config.infixSeparators[this.channel].length();
			 int end = this.key.indexOf(Config.suffixSeparators[this.channel]);
			 // A suffix separator found before the infix start is ignored, so everything after the
			 // infix separator counts as infix.
			 if (end < 0 || end < idx) {
				 this.infix = (idx < len) ? this.key.substring(idx) : "";
				 this.suffix = "";

			 } else {
				 this.infix = (idx < len) ? this.key.substring(idx, end) : "";
				 idx = Config.suffixSeparators[this.channel].length() + end;
				 this.suffix = (idx < len) ? this.key.substring(idx) : "";
			 }
			 this.hashValue = Config.hash(this.key);
		 }

	 }
	 @Override
	 public Object clone()
	 {
		 // The clone gets a new serial, creation time and state 0; split parts, timing and
		 // counters are not copied.
		 Request copy = new Request(this.callback, this.origin, this.key, null, this.type, this.channel);
		 copy.groupKey = this.groupKey;
		 copy.intervalMs = this.intervalMs;
		 return copy;
	 }

	 @Override
	 public String toString() {
		 return this.key;
	 }
}
