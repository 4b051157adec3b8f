package app.map;

import com.milalia.eptt.jcommon.Debugger;

class ClusterKey {
	private final int id;
	private final String name;
	
	public ClusterKey(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Ids decide only when both are positive; otherwise names are compared and a null name never
	 * matches.
	 */
	private static boolean sameKey(int id1, String name1, int id2, String name2) {
		return id1 > 0 && id2 > 0 
				? id1 == id2
						: name1 != null && name1.equals(name2);
	}
	
	@Override
	public boolean equals(Object obj) {
		Debugger.s("MOIU", "equals: " + this + " >< " + obj);
		return obj instanceof ClusterKey
			&& sameKey(id, name, ((ClusterKey) obj).id, ((ClusterKey) obj).name);
	}
	
	@Override
	public int hashCode() {
		// Keys may match by id alone or by name alone, so only a constant hash agrees with equals.
		return 0;
	}
}
