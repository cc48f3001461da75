// Stand-in for the Bukkit API (org.bukkit.Color): only the members this plug-in calls.
package org.bukkit;

public final class Color {
	public static final Color AQUA = fromRGB(0x00FFFF);
	public static final Color GREEN = fromRGB(0x008000);
	public static final Color ORANGE = fromRGB(0xFFA500);

	private final int red, green, blue;

	private Color(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public static Color fromRGB(int red, int green, int blue) {
		if ((red | green | blue) >> 8 != 0) throw new IllegalArgumentException("Color component out of range");
		return new Color(red, green, blue);
	}

	public static Color fromRGB(int rgb) {
		if (rgb >> 24 != 0) throw new IllegalArgumentException("Color out of range: " + rgb);
		return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
	}

	public int asRGB() { return red << 16 | green << 8 | blue; }

	@Override
	public boolean equals(Object o) { return o instanceof Color && ((Color) o).asRGB() == asRGB(); }

	/**
	 * Gives the plain RGB value here, unlike Bukkit, which mixes in the class's hash code; equal
	 * colors still share a hash.
	 */
	@Override
	public int hashCode() { return asRGB(); }

	@Override
	public String toString() { return "Color:[rgb0x" + Integer.toHexString(asRGB()).toUpperCase() + "]"; }
}
