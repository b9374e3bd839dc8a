/*
 * Holds an int key paired with either a text value or a byte array, plus an optional server index.
 * The command queues store each command in one, with the key carrying the operating serial number.
 * Ordering compares keys only.
 */
package BIMG;

public class Pair implements Comparable <Pair>{
	private int key;
	private String valueStr;
	private int fervorServerIndex;
	private byte [] valueBytes;
	public void setKey(int key) {
		this.key = key;
	}
	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}
	public void setFervorServerIndex(int fervorServerIndex) {
		this.fervorServerIndex = fervorServerIndex;
	}
	public Pair(int key, String valueStr, int fervorServerIndex) {
		this.key = key;
		this.valueStr = valueStr;
		this.fervorServerIndex = fervorServerIndex;
	}
	public Pair(int key, String valueStr) {
		super();
		this.key = key;
		this.valueStr = valueStr;
	}
	/**
	 * This constructor leaves valueStr null and fervorServerIndex 0.
	 */
	public Pair(int key, byte [] valueBytes) {
		super();
		this.key = key;
		this.valueBytes = valueBytes;
	}
	@Override
	public int compareTo(Pair o) {
		if (key>o.key) {
			return 1;
		} else if (key<o.key) {
			return -1;
		} else {
			return 0;
		}
		
	}
	public int getKey() {
		return key;
	}
	public int getFervorServerIndex() {
		return fervorServerIndex;
	}
	public String getValueStr() {
		return valueStr;
	}
	public byte[] getValueBytes() {
		return valueBytes;
	}
}
