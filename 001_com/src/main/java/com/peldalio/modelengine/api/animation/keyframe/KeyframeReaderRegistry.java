/*
 * Turns keyframe text into IKeyframeData: plain numbers become DoubleData, other text goes to
 * registered reader functions, and unreadable text is logged and becomes EMPTY.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import com.peldalio.modelengine.api.utils.logger.TLogger;
import com.peldalio.modelengine.api.utils.registry.TSingletonRegistry;

import java.util.function.Function;

public class KeyframeReaderRegistry extends TSingletonRegistry<Function<String, IKeyframeData>> {

	public IKeyframeData tryParse(String data) {

		if (data == null)
			return IKeyframeData.EMPTY;

		data = data.trim();
		if (data.isEmpty())
			return IKeyframeData.EMPTY;

		try {
			return new DoubleData(Double.parseDouble(data));
		} catch (NumberFormatException e) {
			// The limit of 2 splits only at the first colon, so "a:b:c" gives prefix "a" and rest
			// "b:c".
			String[] value = data.split(":", 2);

			if (value.length == 1) {
				// Without a prefix, the readers are tried in registry order and the first one that
				// does not throw wins.
				for (Function<String, IKeyframeData> func : registry.values()) {
					try {
						return func.apply(value[0]);
					} catch (Throwable ignore) {
					}
				}

			} else {
				// A known prefix sends only the text after the colon to that one reader; if it
				// throws, the error is logged and EMPTY is returned.
				Function<String, IKeyframeData> func = get(value[0]);
				if (func != null) {
					try {
						return func.apply(value[1]);
					} catch (Throwable e1) {
						TLogger.error(2, "------An error occurred while parsing the keyframe: " + data);
						e1.printStackTrace();
					}
				} else {
					// An unknown prefix passes the whole text, colon included, to every reader in
					// turn.
					for (Function<String, IKeyframeData> func2 : registry.values()) {
						try {
							return func2.apply(data);
						} catch (Throwable ignore) {
						}
					}
				}
			}

			TLogger.warn(2, "------Unknown keyframe data: " + data);
			return IKeyframeData.EMPTY;
		}
	}
}
