/*
 * Evaluates three expression strings against the entity's query to get numbers. calculate stores
 * the results and returns this, so toVector and toEuler reflect the latest calculate. toEuler
 * treats the values as degrees and converts them to radians. As a Convertible, it accepts
 * keyframes where any axis key starts with "=" and rebuilds them without that prefix.
 */
package com.peldalio.modelengine.api.animation.keyframes;

import com.peldalio.modelengine.api.animation.Query;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.util.math.Parser;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FormulaKeyframe extends AbstractKeyframe<String> implements Convertible {

    /**
     * Results of the last calculate, which stay 0 until it has run.
     */
    private double cx;
    private double cy;
    private double cz;

    public FormulaKeyframe() {
        this("0", "0", "0", false);
    }

    public FormulaKeyframe(String mx, String my, String mz, boolean smooth) {
        setKey(mx, my, mz);
        setSmooth(smooth);
    }

    @Override
    public AbstractKeyframe<?> calculate(ModeledEntity modeledEntity) {
        Query query = modeledEntity.getQuery();
        cx = Parser.eval(query, x);
        cy = Parser.eval(query, y);
        cz = Parser.eval(query ,z);
        return this;
    }

    @Override
    public Vector toVector() {
        return new Vector(cx, cy, cz);
    }

    @Override
    public EulerAngle toEuler() {
        return new EulerAngle(Math.toRadians(cx), Math.toRadians(cy), Math.toRadians(cz));
    }

    @Override
    public boolean check(AbstractKeyframe<?> abstractKeyframe) {
        String mx = abstractKeyframe.getKeyX().toString();
        String my = abstractKeyframe.getKeyY().toString();
        String mz = abstractKeyframe.getKeyZ().toString();
        // One prefixed axis is enough, for example keys "5", "=a", "1" pass.
        return mx.startsWith("=") || my.startsWith("=") || mz.startsWith("=");
    }

    @Override
    public AbstractKeyframe<?> convert(AbstractKeyframe<?> abstractKeyframe) {
        String mx = abstractKeyframe.getKeyX().toString();
        String my = abstractKeyframe.getKeyY().toString();
        String mz = abstractKeyframe.getKeyZ().toString();
        // Only a leading "=" is stripped, so "=a", "5", "=b" become "a", "5", "b".
        mx = mx.startsWith("=") ? mx.substring(1) : mx;
        my = my.startsWith("=") ? my.substring(1) : my;
        mz = mz.startsWith("=") ? mz.substring(1) : mz;
        return new FormulaKeyframe(mx, my, mz, abstractKeyframe.getSmooth());
    }
}
