/*
 * Defines math functions that take a variable number of double arguments, one nested class per
 * function. Each checks the exact argument count it needs and returns 0 on any other count instead
 * of throwing. Sin, Cos and Tan take degrees.
 */
package com.peldalio.modelengine.api.util.math;

public interface Function {

    double calculate(double... args);

    class Abs implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            return Math.abs(args[0]);
        }
    }

    class Sin implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            // Degrees become radians first, so 90 gives the sine of pi/2, which is 1.
            return Math.sin(Math.toRadians(args[0]));
        }
    }

    class Cos implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            return Math.cos(Math.toRadians(args[0]));
        }
    }

    class Tan implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            return Math.tan(Math.toRadians(args[0]));
        }
    }

    class Pow implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 2)
                return 0d;
            return Math.pow(args[0], args[1]);
        }
    }

    class Sqrt implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            // A negative argument yields NaN.
            return Math.sqrt(args[0]);
        }
    }

    class Random implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 2)
                return 0d;
            // The result is uniform between the two bounds. For (2, 5) it is 3 times a value in
            // [0, 1) plus 2, so it lies in [2, 5). Reversed bounds (5, 2) give a value in (2, 5].
            return (args[1] - args[0]) * Math.random() + args[0];
        }
    }

    class Floor implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            return Math.floor(args[0]);
        }
    }

    class Round implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            // Math.round gives a long, which is widened back to double. Halves round up, so 2.5
            // gives 3 and -2.5 gives -2.
            return Math.round(args[0]);
        }
    }

    class Ceil implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 1)
                return 0d;
            return Math.ceil(args[0]);
        }
    }

    class Min implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 2)
                return 0d;
            return Math.min(args[0], args[1]);
        }
    }

    class Max implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 2)
                return 0d;
            return Math.max(args[0], args[1]);
        }
    }

    class Clamp implements Function {
        @Override
        public double calculate(double... args) {
            if(args.length != 3)
                return 0d;
            // The arguments are value, lower and upper, so (12, 0, 10) gives 10. When lower
            // exceeds upper the result is always lower, so (5, 10, 0) gives 10.
            return Math.max(Math.min(args[0], args[2]), args[1]);
        }
    }
}
