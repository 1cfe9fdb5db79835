/*
 * Immutable complex number with real part x and imaginary part y. Each operator method casts its
 * operand with fetchc and passes both parts to a public method taking two doubles, which returns a
 * new instance. get builds a display string, and __pow__ works in polar form through mod and arg.
 */
package com.galvozo.pyj.objects;

import com.galvozo.pyj.errors.TypeError;

public class PyComplex extends PyObject {
    private final double x;
    private final double y;

    public PyComplex(double x, double y) {
        super(null);
        this.x = x;
        this.y = y;
    }

    public double real() {
        return this.x;
    }

    public double imag() {
        return this.y;
    }

    @Override
    public Object get() {
        String realStr = new PyNumber(this.x).toString();
        String imagStr = new PyNumber(this.y).toString();
        // With x nonzero and y positive, the parts are joined with a plus sign; with y negative,
        // they are joined with no separator.
        if (this.x != 0 && this.y > 0) {
            return '(' + realStr + '+' + imagStr + "j)";
        } else if (this.x != 0 && this.y < 0) {
            return '(' + realStr + imagStr + "j)";
        } else if (this.y == 0) {
            return realStr;
        } else if (this.x == 0) {
            return imagStr + 'j';
        }
        // Reached only when y is NaN and x is nonzero, since every other pair falls into one of
        // the branches above.
        return '(' + realStr + "+j*" + imagStr + ')';
    }

    public double mod() {
        // Magnitude of the number, so 3+4j gives 5.
        return this.x == 0 && this.y == 0 ? 0 : Math.sqrt(this.x * this.x + this.y * this.y);
    }

    public double arg() {
        // atan2 gives the angle in (-π, π], so 0+1j gives π/2.
        return Math.atan2(this.y, this.x);
    }

    public PyComplex conj() {
        return new PyComplex(this.x, -this.y);
    }

    /**
     * An operand that is not a PyComplex fails the cast and is reported as a TypeError instead.
     */
    private PyComplex fetchc(PyObject obj) {
        try {
            return (PyComplex) obj;
        } catch (Exception e) {
            throw new TypeError();
        }
    }

    @Override
    public PyComplex __add__(PyObject other) {
        PyComplex complex = fetchc(other);
        return add(complex.x, complex.y);
    }

    public PyComplex add(double real, double imag) {
        return new PyComplex(this.x + real, this.y + imag);
    }

    @Override
    public PyComplex __subtract__(PyObject other) {
        PyComplex complex = fetchc(other);
        return subtract(complex.x, complex.y);
    }

    public PyComplex subtract(double real, double imag) {
        return new PyComplex(this.x - real, this.y - imag);
    }

    @Override
    public PyComplex __multiply__(PyObject other) {
        PyComplex complex = fetchc(other);
        return multiply(complex.x, complex.y);
    }

    public PyComplex multiply(double real, double imag) {
        // Example: (1+2j)(3+4j) gives real 3-8 = -5 and imaginary 4+6 = 10.
        return new PyComplex(
                this.x * real - this.y * imag,
                this.x * imag + this.y * real
        );
    }

    @Override
    public PyComplex __divide__(PyObject other) {
        PyComplex complex = fetchc(other);
        return divide(complex.x, complex.y);
    }

    public PyComplex divide(double real, double imag) {
        // Multiplies by the conjugate over the squared magnitude, so (1+2j)/(1+1j) has denominator
        // 2 and gives 1.5+0.5j.
        double denominator = real * real + imag * imag;
        return new PyComplex(
                (this.x * real + this.y * imag) / denominator,
                (this.y * real - this.x * imag) / denominator
        );
    }

    @Override
    public PyComplex __mod__(PyObject other) {
        PyComplex complex = fetchc(other);
        return mod(complex.x, complex.y);
    }

    public PyComplex mod(double real, double imag) {
        // Each part takes the Java remainder of its counterpart separately, and the result has the
        // sign of this number's part.
        return new PyComplex(this.x % real, this.y % imag);
    }

    @Override
    public PyComplex __negate__() {
        return new PyComplex(-this.x, -this.y);
    }

    @Override
    public PyComplex __pow__(PyObject obj) {
        // De Moivre: r^n * (cos(n*theta) + i*sin(n*theta))
        // A real exponent arrives promoted to a complex with no imaginary part.
        double exponent = fetchNum(obj instanceof PyComplex && ((PyComplex) obj).y == 0
                ? new PyNumber(((PyComplex) obj).x) : obj);
        // Only the real part of the exponent is used. For (0+1j)**2, the modulus is 1 and the
        // angle is π, giving about -1 with an imaginary rounding residue near 1.2e-16.
        double modulus = Math.pow(this.mod(), exponent);
        double angle = this.arg() * exponent;
        return new PyComplex(modulus * Math.cos(angle), modulus * Math.sin(angle));
    }

    @Override
    public PyComplex clone() {
        return new PyComplex(this.x, this.y);
    }
}
