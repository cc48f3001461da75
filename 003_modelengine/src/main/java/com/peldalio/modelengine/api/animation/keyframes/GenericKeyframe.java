/*
 * Holds three string keys that toVector and toEuler parse as doubles, falling back to all zeros if
 * any key fails to parse. As a Convertible it accepts any keyframe and copies its keys as strings,
 * along with the smooth flag. calculate ignores the keys and returns a new NumericKeyframe.
 */
package com.peldalio.modelengine.api.animation.keyframes;

import com.peldalio.modelengine.api.model.ModeledEntity;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class GenericKeyframe extends AbstractKeyframe<String> implements Convertible {

    public GenericKeyframe() {
        this("0", "0", "0", false);
    }

    public GenericKeyframe(String xValue, String yValue, String zValue, boolean smooth) {
        setKey(xValue, yValue, zValue);
        setSmooth(smooth);
    }

    @Override
    public boolean check(AbstractKeyframe<?> abstractKeyframe) {
        return true;
    }

    @Override
    public AbstractKeyframe<?> calculate(ModeledEntity modeledEntity) {
        return new NumericKeyframe();
    }

    @Override
    public GenericKeyframe convert(AbstractKeyframe<?> abstractKeyframe) {
        return new GenericKeyframe(abstractKeyframe.getKeyX().toString(), abstractKeyframe.getKeyY().toString(), abstractKeyframe.getKeyZ().toString(), abstractKeyframe.getSmooth());
    }

    @Override
    public Vector toVector() {
        try {
            // A single bad axis zeroes all three, so "1", "2.5", "x" gives (0,0,0).
            return new Vector(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
        } catch (NumberFormatException ignored) {
            return new Vector(0, 0, 0);
        }
    }

    @Override
    public EulerAngle toEuler() {
        try {
            // Values pass through as given with no degree-to-radian step, unlike FormulaKeyframe,
            // so "90" stays 90.
            return new EulerAngle(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
        } catch (NumberFormatException ignored) {
            return new EulerAngle(0, 0, 0);
        }
    }
}
