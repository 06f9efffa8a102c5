/*
 * Describes a unit as eight integer exponents: a power of ten and the powers of seven SI base
 * dimensions. The constants combine them; for example, SPEED is m^1 s^-1 and MILLISECOND is 10^-3
 * s^1. convertToSI returns its input unchanged and getAsSI returns the same instance, so the
 * decimal exponent is never applied to a value here.
 */
package de.milaro.core.datahandling.typetree;

public class SIUnit implements Unit {
	public static final SIUnit NUMERAL = new SIUnit(0, 0, 0, 0, 0, 0, 0, 0);

	public static final SIUnit METRE = new SIUnit(0, 1, 0, 0, 0, 0, 0, 0);
	public static final SIUnit KILOGRAM = new SIUnit(0, 0, 1, 0, 0, 0, 0, 0);
	public static final SIUnit SECOND = new SIUnit(0, 0, 0, 1, 0, 0, 0, 0);
	public static final SIUnit MILLISECOND = new SIUnit(-3, 0, 0, 1, 0, 0, 0, 0);
	public static final SIUnit AMPERE = new SIUnit(0, 0, 0, 0, 1, 0, 0, 0);
	public static final SIUnit KELVIN = new SIUnit(0, 0, 0, 0, 0, 1, 0, 0);
	public static final SIUnit CALENDA = new SIUnit(0, 0, 0, 0, 0, 0, 1, 0);
	public static final SIUnit MOLE = new SIUnit(0, 0, 0, 0, 0, 0, 0, 1);

	public static final SIUnit SPEED = new SIUnit(0, 1, 0, -1, 0, 0, 0, 0);
	public static final SIUnit ACCELERATION = new SIUnit(0, 1, 0, -2, 0, 0, 0, 0);

	private int metre, kilogram, second, ampere, kelvin, calenda, mole, exponent;

	/**
	 * The arguments start with the power of ten and then follow metre, kilogram, second, ampere,
	 * kelvin, calenda, mole, which differs from the order in the field declaration.
	 */
	public SIUnit(int exponent, int metre, int kilogram, int second, int ampere, int kelvin, int calenda, int mole) {
		super();
		this.exponent = exponent;
		this.metre = metre;
		this.kilogram = kilogram;
		this.second = second;
		this.ampere = ampere;
		this.kelvin = kelvin;
		this.calenda = calenda;
		this.mole = mole;
	}

	@Override
	public double convertToSI(double value) {
		// Returns the value as given even for a nonzero power of ten; for MILLISECOND, 5 stays 5.
		return value;
	}

	@Override
	public SIUnit getAsSI() {
		return this;
	}

	public int getMetre() {
		return metre;
	}

	public int getKilogram() {
		return kilogram;
	}

	public int getSecond() {
		return second;
	}

	public int getAmpere() {
		return ampere;
	}

	public int getKelvin() {
		return kelvin;
	}

	public int getCalenda() {
		return calenda;
	}

	public int getMole() {
		return mole;
	}

	public int getExponent() {
		return exponent;
	}

	/**
	 * Lists only the nonzero exponents, separated by single spaces. ACCELERATION gives "m^1 s^-2",
	 * MILLISECOND gives "10^-3 s^1", and NUMERAL, with all zeros, gives "1".
	 */
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		if (exponent != 0) {
			strBuilder.append("10^" + exponent);
		}
		if (metre != 0) {
			strBuilder.append((strBuilder.length() != 0 ? " " : "") + "m^" + metre);
		}
		if (kilogram != 0) {
			strBuilder.append((strBuilder.length() != 0 ? " " : "") + "kg^" + kilogram);
		}
		if (second != 0) {
			strBuilder.append((strBuilder.length() != 0 ? " " : "") + "s^" + second);
		}
		if (ampere != 0) {
			strBuilder.append((strBuilder.length() != 0 ? " " : "") + "A^" + ampere);
		}
		if (kelvin != 0) {
			strBuilder.append((strBuilder.length() != 0 ? " " : "") + "K^" + kelvin);
		}
		if (calenda != 0) {
			strBuilder.append((strBuilder.length() != 0 ? " " : "") + "cd^" + calenda);
		}

		if (mole != 0) {
			strBuilder.append((strBuilder.length() != 0 ? " " : "") + "mol^" + mole);
		}

		if (strBuilder.length() == 0) {
			return "1";
		}

		return strBuilder.toString();
	}

	@Override
	public SIUnit clone() {
		// Builds a new instance from the eight values instead of calling Object.clone. With no
		// setters, instances do not change after construction.
		return new SIUnit(exponent, metre, kilogram, second, ampere, kelvin, calenda, mole);
	}

}
