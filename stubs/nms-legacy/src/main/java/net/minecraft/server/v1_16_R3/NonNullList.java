// Stand-in for the server internals (net.minecraft.server.v1_16_R3.NonNullList): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
	private final List<E> list;

	private NonNullList(List<E> list) {
		this.list = list;
	}

	/** A list of the given size, every slot holding fill. */
	public static <E> NonNullList<E> a(int size, E fill) {
		return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)));
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}
}
