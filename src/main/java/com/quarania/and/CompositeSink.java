/*
 * Sinks are chained into a binary tree. combine wraps two distinct sinks in a new node unless one
 * side already contains the other, and without/detach prune a sink by identity, collapsing a node
 * to its remaining child. Each notification method copies a child into a local, skips it when
 * null, and forwards to the first child before the second, so delivery follows tree order. Nodes
 * are changed in place, so a tree shared by several holders changes for all of them.
 */
package com.quarania.and;

/**
 * CompositeSink.java - fans one input stream out to two sinks.
 *
 * Built by combine() so several widgets can listen to the same event
 * stream; each incoming notification is forwarded to both children.
 */
public class CompositeSink implements EventSink {

	/**
	 * Either child can become null after a nested detach; every forwarding method skips a null
	 * child.
	 */
	protected EventSink first;
	protected EventSink second;

	protected CompositeSink(EventSink sink_a, EventSink sink_b) {

		first = sink_a;
		second = sink_b;
	}

	public static EventSink merge(EventSink sink_a, EventSink sink_b) {

		return combine(sink_a, sink_b);
	}

	public static EventSink remove(EventSink sink, EventSink sink_rem) {

		return without(sink, sink_rem);
	}

	/**
	 * Returns the non-null argument when the other is null, and the single sink when both are the
	 * same object. It returns null only when both are null. So combine(x, null) returns x and
	 * combine(null, y) returns y.
	 */
	protected static EventSink combine(EventSink sink_a, EventSink sink_b) {

		EventSink sinkComposite = sink_b;

		if ((sink_a != null) && (sink_b != null) && (sink_a != sink_b)) {

			if ((sink_a instanceof CompositeSink) && (((CompositeSink) sink_a).contains(sink_b))) {

				sinkComposite = sink_a;
			} else if ((sink_b instanceof CompositeSink) && (((CompositeSink) sink_b).contains(sink_a))) {

				sinkComposite = sink_b;
			} else {

				sinkComposite = new CompositeSink(sink_a, sink_b);
			}

		} else if (sink_a != null) {
			sinkComposite = sink_a;
		}

		return sinkComposite;
	}

	/**
	 * Returns null when the sink to drop is the whole chain, and the result of detach for a
	 * composite. Any other plain sink comes back unchanged, since it cannot hold sink_b.
	 */
	protected static EventSink without(EventSink sink_a, EventSink sink_b) {

		if ((sink_a == null) || (sink_a == sink_b)) {

			sink_a = null;
		} else if (sink_a instanceof CompositeSink) {

			sink_a = ((CompositeSink) sink_a).detach(sink_b);
		}
		return sink_a;
	}

	protected EventSink detach(EventSink sinkDetach) {

		EventSink sinkReturn = this;

		// A direct child is removed by returning its sibling, so the caller replaces this node
		// with that sibling. The field is also cleared so this discarded node stops forwarding to
		// it.
		if (sinkDetach == first) {

			first = null;
			sinkReturn = second;

		} else if (sinkDetach == second) {

			second = null;
			sinkReturn = first;
		} else {

			/* not a direct child: remove it from the nested composites */
			EventSink sinkFirst = without(first, sinkDetach);
			EventSink sinkSecond = without(second, sinkDetach);

			// Fields are rewritten only when a subtree changed. This node is still returned even
			// if one side has become null.
			if ((sinkFirst != first) || (sinkSecond != second)) {

				first = sinkFirst;
				second = sinkSecond;
			}
		}
		return sinkReturn;
	}

	@Override
	public void onTimeout(long timeNow) {

		EventSink sinkFirst = first;
		if (sinkFirst != null) {
			sinkFirst.onTimeout(timeNow);
		}
		EventSink sinkSecond = second;
		if (sinkSecond != null) {
			sinkSecond.onTimeout(timeNow);
		}
	}

	@Override
	public void onDataAt(Object objMsg, long timeNow) {

		EventSink sinkFirst = first;
		if (sinkFirst != null) {
			sinkFirst.onDataAt(objMsg, timeNow);
		}
		EventSink sinkSecond = second;
		if (sinkSecond != null) {
			sinkSecond.onDataAt(objMsg, timeNow);
		}
	}

	@Override
	public void onTouch(ActionEvent evAction) {

		EventSink sinkFirst = first;
		if (sinkFirst != null) {
			sinkFirst.onTouch(evAction);
		}
		EventSink sinkSecond = second;
		if (sinkSecond != null) {
			sinkSecond.onTouch(evAction);
		}
	}

	@Override
	public void onKeyDown(Event evKey) {

		EventSink sinkFirst = first;
		if (sinkFirst != null) {
			sinkFirst.onKeyDown(evKey);
		}
		EventSink sinkSecond = second;
		if (sinkSecond != null) {
			sinkSecond.onKeyDown(evKey);
		}
	}

	@Override
	public void onKeyUp(Event evKey) {

		EventSink sinkFirst = first;
		if (sinkFirst != null) {
			sinkFirst.onKeyUp(evKey);
		}
		EventSink sinkSecond = second;
		if (sinkSecond != null) {
			sinkSecond.onKeyUp(evKey);
		}
	}

	@Override
	public void onScroll(int iDelta) {

		EventSink sinkFirst = first;
		if (sinkFirst != null) {
			sinkFirst.onScroll(iDelta);
		}
		EventSink sinkSecond = second;
		if (sinkSecond != null) {
			sinkSecond.onScroll(iDelta);
		}
	}

	@Override
	public void onTick(long iCount) {

		EventSink sinkFirst = first;
		if (sinkFirst != null) {
			sinkFirst.onTick(iCount);
		}
		EventSink sinkSecond = second;
		if (sinkSecond != null) {
			sinkSecond.onTick(iCount);
		}
	}

	protected boolean contains(EventSink sinkTest) {

		// Compares by identity and recurses through nested composites. A null argument counts as
		// contained, so the test against null is always true.
		return (sinkTest == null) || (sinkTest == first) || (sinkTest == second)
				|| ((first != null) && (first instanceof CompositeSink) && (((CompositeSink) first).contains(sinkTest))) // recursively
				|| ((second != null) && (second instanceof CompositeSink) && (((CompositeSink) second).contains(sinkTest)));
	}

	@Override
	public String toString() {

		EventSink sinkFirst = first;
		String strDesc1 = (sinkFirst == null ? null : sinkFirst.toString());
		EventSink sinkSecond = second;
		String strDesc2 = (sinkSecond == null ? null : sinkSecond.toString());

		// Child descriptions are joined with CR LF. A missing child is skipped, and when both
		// children are missing the result is null.
		if ((strDesc1 != null) && (strDesc2 != null)) {
			strDesc1 += "\r\n" + strDesc2;
		} else if (strDesc1 == null) {
			strDesc1 = strDesc2;
		}

		return strDesc1;
	}
}
// end com.quarania.and.CompositeSink
