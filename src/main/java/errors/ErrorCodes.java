package errors;

public final class ErrorCodes {
	public static final int ERR_INPUT = 1;
	public static final int ERR_EMPTY_INPUT = 2;
	
	/**
	 * Describe the error within a readable format.
	 * @param err The given error code.
	 * @return The given error code descriptions. 
	 */
	public static final String describe(int err) {
		return codeOf(err) + " - " + messageOf(err);
	}

	/**
	 * Get the code of the respective error.
	 * @param err The given error code.
	 * @return The given error code integer value.
	 */
	public static int codeOf(int err) {
		int code = 0;
		switch(err) {
		case ERR_EMPTY_INPUT:
			code++; //fall through
		case ERR_INPUT:
			code += 12000;
			break;
		default:
			throw new NullPointerException();
		}
		return code;
	}
	
	/**
	 * Describe the error message itself.
	 * @param err The given error code.
	 * @return The given String (description).
	 */
	public static String messageOf(int err) {
		String errMsg = "";
		switch(err) {
		case ERR_INPUT:
			errMsg = "Input encoder error.";
			break;
		case ERR_EMPTY_INPUT:
			errMsg = "Empty input.";
			break;
		default:
			throw new NullPointerException();
		}
		return errMsg;
	}
	
}
