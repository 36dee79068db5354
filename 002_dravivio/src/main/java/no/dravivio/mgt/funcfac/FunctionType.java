package no.dravivio.mgt.funcfac;

/**
 * A kind of function (the "type" of a function in the function configuration): makes the
 * functions of its kind.
 */
public interface FunctionType {

    /**
     * @param name  the function's name
     * @param group the function's group
     * @return a new, empty function of this type
     */
    Function createFunction(String name, String group);

    String getTypeName();
}
