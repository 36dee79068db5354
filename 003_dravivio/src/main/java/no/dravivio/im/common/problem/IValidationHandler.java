/*
 * Callback that a Problem calls to re-check itself after fix() or on validate().
 */
package no.dravivio.im.common.problem;

public interface IValidationHandler {
	void validate(Problem prob);
}
