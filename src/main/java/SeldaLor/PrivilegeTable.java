package SeldaLor;

import java.util.EnumMap;

/**
 * The privileges of one account, each YES or NO; an unset privilege is NO.
 */
public class PrivilegeTable implements Cloneable {
	private final String name;
	private final EnumMap<PrivilegeType, YesNo> entries = new EnumMap<>(PrivilegeType.class);

	public PrivilegeTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void put(PrivilegeType privilege, YesNo value) {
		entries.put(privilege, value);
	}

	public YesNo get(PrivilegeType privilege) {
		YesNo v = entries.get(privilege);
		// A missing entry reads as NO, so put with NO and never calling put look the same to get.
		return v == null ? YesNo.NO : v;
	}

	@Override
	public Object clone() {
		// The copy has its own map, so later puts on either table leave the other unchanged.
		PrivilegeTable copy = new PrivilegeTable(name);
		copy.entries.putAll(entries);
		return copy;
	}
}
