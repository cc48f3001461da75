// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.NBTTagCompound): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

import java.util.HashMap;
import java.util.Map;

public class NBTTagCompound {
	private final Map<String, Object> map = new HashMap<>();

	public void setInt(String key, int value) {
		map.put(key, value);
	}

	public int getInt(String key) {
		return map.get(key) instanceof Integer i ? i : 0;
	}
}
