/*
 * Converts animation keyframes by asking an ordered list of converters in turn and falling back to
 * a generic one. init must run first: it seeds that list, installs a default interpreter if none
 * was set, and registers the math functions that formulas can call through the shared Parser.
 */
package com.peldalio.modelengine.animation;

import com.peldalio.modelengine.api.animation.AnimationInterpreter;
import com.peldalio.modelengine.api.animation.AnimationManager;
import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.Convertible;
import com.peldalio.modelengine.api.animation.keyframes.FormulaKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.GenericKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.NumericKeyframe;
import com.peldalio.modelengine.api.util.math.Function;
import com.peldalio.modelengine.api.util.math.Parser;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

public class MEAnimationManager implements AnimationManager {

	private final GenericKeyframe genericKeyframe = new GenericKeyframe();
	private final List<Convertible> types = new ArrayList<>();
	private @Getter @Setter AnimationInterpreter animationInterpreter = null;
	@Getter private boolean init = false;

	@Override
	public void init() {
		// Both inserts go to index 0, so numeric ends first and formula second, ahead of any type
		// registered earlier; generic is appended last.
		types.add(0, new FormulaKeyframe());
		types.add(0, new NumericKeyframe());
		types.add(genericKeyframe);

		// Keeps an interpreter given through the setter before init.
		if (animationInterpreter == null)
			setAnimationInterpreter(new MEAnimationInterpreter());

		Parser.addFunction("abs", new Function.Abs());
		Parser.addFunction("sin", new Function.Sin());
		Parser.addFunction("cos", new Function.Cos());
		Parser.addFunction("tan", new Function.Tan());
		Parser.addFunction("pow", new Function.Pow());
		Parser.addFunction("sqrt", new Function.Sqrt());
		Parser.addFunction("random", new Function.Random());
		Parser.addFunction("floor", new Function.Floor());
		Parser.addFunction("round", new Function.Round());
		Parser.addFunction("ceil", new Function.Ceil());
		Parser.addFunction("min", new Function.Min());
		Parser.addFunction("max", new Function.Max());
		Parser.addFunction("clamp", new Function.Clamp());

		init = true;
	}

	@Override
	public void registerKeyframeType(Convertible type) {
		// Appends to the end, so a type registered after init is tried after the generic
		// converter.
		types.add(type);
	}

	@Override
	public List<Convertible> getRegisteredKeyframeTypes() {
		// Returns the live list, so changes made by callers alter the lookup order.
		return types;
	}

	@Override
	public AbstractKeyframe<?> convertKeyframe(AbstractKeyframe<?> frame) {
		for (Convertible type : types) {
			if (type.check(frame))
				return type.convert(frame);
		}
		// Reached only when no converter accepts the frame; the first match returns at once, so
		// list order decides.
		return genericKeyframe.convert(frame);
	}
}
