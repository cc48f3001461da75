// Stand-in for the Mojang DataFixerUpper library (com.mojang.datafixers.util.Pair): only the members this plug-in calls.
package com.mojang.datafixers.util;

public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() { return "(" + first + ", " + second + ")"; }
}
