/*
 * Holds a thread-safe FIFO of commands, each a Pair keyed by operating serial number and holding
 * either Modbus bytes or SCPI text. Producers add commands, and a sender polls
 * takeCommandForSending, which returns null when the queue is empty.
 */
package BIMG;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class QueueCmdSending {
	private Queue <Pair> queue = new LinkedList<Pair>();
	public synchronized boolean putModbusCmdForSending(int OperatingSerialNo,byte [] bytesCmd) {
		// Adds are refused once 100 commands are queued.
		if (queue.size()>=100) {
			return false;
		}
		
		queue.add(new Pair(OperatingSerialNo,bytesCmd));
		return true;
	}
	public synchronized boolean putSCPIcmdForSending(int OperatingSerialNo,String strCmd) {
		if (queue.size()>=100) {
			return false;
		}
		if (strCmd == null) {
			return false;
		}
		
		// One string may hold several commands joined by "<<>>", and each is queued alone. For
		// example, "A<<>>B\n" queues "A\n" and "B\n". The limit is checked only before splitting,
		// so the queue can pass 100.
		String [] commandSplit = strCmd.split("<<>>");
		for (int i=0;i < commandSplit.length;i++) {
			if (commandSplit[i].endsWith("\n")) {
				queue.add(new Pair(OperatingSerialNo,commandSplit[i]));
			} else {
				queue.add(new Pair(OperatingSerialNo,commandSplit[i]+"\n"));
			}
		}
		return true;
	}
	public synchronized boolean putSCPIcmdForSending(List<Pair> listRefresh) {
		if (queue.size()>=100) {
			return false;
		}
		queue.addAll(listRefresh);
		return true;
	}
	public synchronized Pair takeCommandForSending() {
		if (queue.isEmpty()) {
			return null;
		}
		return queue.remove();
	}
	public boolean isEmptyCommandForSendingQueue() {
		return queue.isEmpty();
	}
}
