package com.branerix.xmg.perfruntime;

/**
 * Checks an e-mail address with commons-validator.
 */
public class EmailValidator {

	/**
	 * Returns true when the address is a valid e-mail address.
	 */
	public boolean validate(String address) {
		return org.apache.commons.validator.routines.EmailValidator.getInstance().isValid(address);
	}
}
