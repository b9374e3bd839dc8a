/*
 * Holds a bounded, thread-safe FIFO of Pair commands, kept apart from the other command queue.
 * RunnableCOM_SCPI polls takeCommandForSending every 100 ms and sends each text value to the
 * instrument. An empty queue yields null.
 */
package BIMG;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class QueueComdSendingWS {
	private Queue <Pair> queueWS = new LinkedList<Pair>();
	public synchronized boolean putModbusCmdForSending(int OperatingSerialNo,byte [] bytesCmd) {
		// Adds are refused once 100 commands are queued.
		if (queueWS.size()>=100) {
			return false;
		}
		
		queueWS.add(new Pair(OperatingSerialNo,bytesCmd));
		return true;
	}
	public synchronized boolean putSCPIcmdForSending(int OperatingSerialNo,String strCmd) {
		if (queueWS.size()>=100) {
			return false;
		}
		if (strCmd == null) {
			return false;
		}
		// Each "<<>>"-separated part is queued on its own, with a newline appended if it lacks
		// one. For example, "*RST<<>>*IDN?" queues "*RST\n" and "*IDN?\n".
		String [] commandSplit = strCmd.split("<<>>");
		for (int i=0;i < commandSplit.length;i++) {
			if (commandSplit[i].endsWith("\n")) {
				queueWS.add(new Pair(OperatingSerialNo,commandSplit[i]));
			} else {
				queueWS.add(new Pair(OperatingSerialNo,commandSplit[i]+"\n"));
			}
		}
		return true;
	}
	/**
	 * The limit is checked once before the whole list is added, so a long list can push the queue
	 * past 100.
	 */
	public synchronized boolean putSCPIcmdForSending(List<Pair> listRefresh) {
		if (queueWS.size()>=100) {
			return false;
		}
		queueWS.addAll(listRefresh);
		return true;
	}
	public synchronized Pair takeCommandForSending() {
		if (queueWS.isEmpty()) {
			return null;
		}
		return queueWS.remove();
	}
	public boolean isEmptyCommandForSendingQueue() {
		return queueWS.isEmpty();
	}
}
