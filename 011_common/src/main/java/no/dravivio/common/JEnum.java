package no.dravivio.common;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;

/**
 * Abstract base class for all enum types.
 * This is a facsimile/simulation of the <code>java.lang.Enum</code> class.
 * The "markup" of eg. ordinal(), name() and so forth is all taken care of.
 */
public abstract class JEnum implements Comparable, Serializable {

	/**
	 * Instances used for ordinal lookup and string resolving.
	 */
	private static final MultiKeyMap instances = new MultiKeyMap();;

	/**
	 * Name identifying this specific instance.
	 */
	private final String name;

	/**
	 * Ordinal identifying this specific instance.
	 */
	private final int ordinal;

	/**
	 * Check for duplicated names and ordinal.
	 * 
	 * @param name to check.
	 * @param ordinal to check.
	 * @return the ordinal, or if it was negative, the next ordinal above the highest found.
	 */
	private final int checkUniqueness(String name, int ordinal) {
		Collection enumInstances = instancesOf(getClass());
		int maxOrdinal = -1;
		if (enumInstances != null) {
			for (Iterator iter = enumInstances.iterator(); iter.hasNext(); ) {
				JEnum enumInstance = (JEnum)iter.next();
				if (enumInstance.name().equals(name)) {
					throw new IllegalArgumentException("Duplicate name detected for " + getClass() + " " + name);
				}
				if (enumInstance.ordinal() == ordinal) {
					throw new IllegalArgumentException("Duplicate ordinal detected for " + getClass() + "::" + name + " " + ordinal);
				}
				maxOrdinal = Math.max(maxOrdinal, enumInstance.ordinal());
			}
		}
		return ordinal >= 0 ? ordinal : maxOrdinal + 1;
	}

	/**
	 * Collects the registered instances whose class key is the given class.
	 */
	private static Collection instancesOf(Class clazz) {
		Collection result = new ArrayList();
		for (Iterator iter = instances.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (((MultiKey) entry.getKey()).getKey(0) == clazz) {
				result.add(entry.getValue());
			}
		}
		return result;
	}
	
	/**
     * Returns the name of this enum constant, exactly as declared
     * in its enum declaration.
     *
     * <b>NB:</b> This method exists separately from <code>toString</code>
     * to make it easy to always retrieve
     * the exact enum name, even if the class has overridden
     * <code>toString</code>.
     */
	public final String name() {
		return name;
	}

    /**
     * Returns the ordinal of this enumeration constant.
     */
	public final int ordinal() {
		return ordinal;
	}

	/**
	 * Constructor.
	 *
	 * @param name - the name of this enum constant
	 * @param ordinal - the ordinal position of this enum constant
	 */
	protected JEnum(String name, int ordinal) {
		// Uniqueness is checked before registering, so a rejected constant never enters the lookup
		// map.
		checkUniqueness(name, ordinal);
		this.name = name;
		this.ordinal = ordinal;
		// Registered under the pair (runtime class, name). For a constant with its own subclass
		// this is that subclass, not getDeclaringClass, and valueOf must be given the same class.
		instances.put(getClass(), name, this);
	}

	/**
	 * Constructor. Assigns the ordinal computed by <code>checkUniqueness</code>.
	 *
	 * @param name - the name of this enum constant
	 */
	protected JEnum(String name) {
		ordinal = checkUniqueness(name, -1);
		this.name = name;
		instances.put(getClass(), name, this);
	}

    /**
     * Returns the name of this enum constant, as contained in the
     * declaration.  This method may be overridden, though it typically
     * isn't necessary or desirable.  An enum type should override this
     * method when a more "programmer-friendly" string form exists.
     *
     * @return the name of this enum constant
     */
	public String toString() {
		return name;
	}

    /**
     * Returns true if the specified object is equal to this
     * enum constant.
     *
     * @param other the object to be compared for equality with this object.
     * @return  true if the specified object is equal to this
     * 		enum constant.
     */
	public final boolean equals(Object other) {
		// Identity equality: each constant is a single instance, which the final clone below also
		// preserves.
		return this == other;
	}

    /**
     * Returns a hash code for this enum constant.
     *
     * @return a hash code for this enum constant.
     */
	public final int hashCode() {
		// Matches the identity-based equals.
		return System.identityHashCode(this);
	}

    /**
     * Throws CloneNotSupportedException.  This guarantees that enums
     * are never cloned, which is necessary to preserve their "singleton"
     * status.
     *
     * @return (never returns)
     */
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Resolves a deserialized constant to the registered instance.
	 */
	protected final Object readResolve() throws ObjectStreamException {
		return valueOf(getClass(), name);
	}

	/**
	 * Compares this enum with the specified object for order.
	 *
	 * @param o the Object to be compared.
	 * @return a negative integer, zero, or a positive integer
	 *         as this object is less than, equal to, or greater
	 *         than the specified object.
	 * @throws ClassCastException if the specified object's type
	 *         prevents it from being compared to this Object.
	 */

	public final int compareTo(Object o) {
		JEnum other = (JEnum) o;
		JEnum self  = this;

		// The same runtime class skips the declaring-class check. Constants with their own
		// subclass are compared by declaring class.
		if (self.getClass() != other.getClass() && // optimization
			self.getDeclaringClass() != other.getDeclaringClass()) {
			throw new ClassCastException();
		}
		// Order follows ordinal: a constant with ordinal 2 sorts before one with 5 (the result is
		// -3).
		return self.ordinal - other.ordinal;
	}

	/**
	 * Returns the Java Class corresponding to this enum constant's
	 * enum type.  Two enum constants <code>e1</code> and  <code>e2</code>
	 * are of the
	 * same enum type if and only if
	 * <code>e1.getDeclaringClass() == e2.getDeclaringClass()</code>.
	 * (The value returned by this method may differ from the one returned
	 * by the {@link Object#getClass} method for enum constants with
	 * constant-specific class bodies.)
	 * 
	 * @return  the Class object corresponding to this enum constant's
	 *          enum type.
	 */
	public final Class getDeclaringClass() {
		Class clazz = getClass();
		Class zuper = clazz.getSuperclass();
		// Only one subclass level is unwrapped. A direct JEnum subclass is its own type; anything
		// deeper reports its superclass.
		return (zuper == JEnum.class) ? clazz : zuper;
	}
	
    /**
     * Returns the enum constant of the specified enum type with the
     * specified name.  The name must match exactly an identifier used
     * to declare an enum constant in this type.  (Extraneous whitespace
     * characters are not permitted.)
     *
     * @param enumType the <tt>Class</tt> object of the enum type from which
     *      to return a constant
     * @param name the name of the constant to return
     * @return the enum constant of the specified enum type with the
     *      specified name
     * @throws IllegalArgumentException if the specified enum type has
     *         no constant with the specified name.
     * @throws NullPointerException if no constant is found and <tt>name</tt>
     *         is null.
     */
    public static JEnum valueOf(Class enumType, String name) {
		// A null name can still match a constant registered under null. The null check only
		// decides which exception is thrown.
		JEnum result = (JEnum)instances.get(enumType, name);
		if (result != null) {
			return result;
		}
		
		if (name == null)
		    throw new NullPointerException("Name is null");

		throw new IllegalArgumentException(
		    "No enum const " + enumType +"." + name);
    }
}
