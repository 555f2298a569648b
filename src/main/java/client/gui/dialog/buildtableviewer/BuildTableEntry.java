/*
 * Holds one weighted build-table line, either a sub-table or a unit according to the ENTRYTYPE_
 * constants, with its chance and name.
 */
package client.gui.dialog.buildtableviewer;

public class BuildTableEntry implements Comparable<BuildTableEntry> {

	public static final int ENTRYTYPE_TABLE = 0;
	public static final int ENTRYTYPE_UNIT = 1;
	
	private int chance = 0;
	private String entry = "";
	/**
	 * -1 matches neither type constant until it is set.
	 */
	private int type = -1;

	public BuildTableEntry() {

	}

	public BuildTableEntry(int type, int chance, String entry) {
		this.type = type;
		this.chance = chance;
		this.entry = entry;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public void setChance(int chance) {
		this.chance = chance;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}	

        @Override
	public int compareTo(BuildTableEntry o) {
		
            // o is compared against this, so a higher chance sorts first. Ties are ordered by
            // name, ignoring case. For example, 5 sorts before 3.
            int result = Integer.compare(o.getChance(), getChance());
            if (result != 0) {
                return result;
            }
            return this.getEntry().compareToIgnoreCase(o.getEntry());
		
	}

	public int getType() {
		return type;
	}
	
	public int getChance() {
		return chance;
	}

	public String getEntry() {
		return entry;
	}
}
