/*
 * Groups the tool's exception types as static nested classes in three families: checked
 * ClientException subtypes for failures in the tool and its parameters, checked
 * RemoteRestException subtypes for outcomes of remote REST calls, and the unchecked
 * InvalidPasswordException. RemoteRestException extends Exception directly, so a catch of
 * ClientException never catches a remote error, and each family has to be handled on its own. None
 * of the classes adds fields or behavior beyond its superclass constructors.
 */
package com.galdalin.common.cli;

public class Exceptions {

	/**
	 * Only ClientException, TimeoutClientException and InvalidPasswordException have constructors
	 * that take a cause; the others take at most a message, so wrapping a lower-level error in
	 * them needs initCause.
	 */
	public static class ClientException extends Exception {

		/**
		 * A serialVersionUID is checked only against serialized data of its own class, so the same
		 * value repeated across these classes has no effect on the others.
		 */
		private static final long serialVersionUID = -3973348710770633831L;

		public ClientException() {
			super();
		}

		public ClientException(String message) {
			super(message);
		}

		public ClientException(Throwable cause) {
			super(cause);
		}

		public ClientException(String message, Throwable cause) {
			super(message, cause);
		}

	}

	public static class InvalidActionClientException extends ClientException {

		private static final long serialVersionUID = -3973348710770633831L;

		public InvalidActionClientException() {
			super();
		}

		public InvalidActionClientException(String message) {
			super(message);
		}

	}

	public static class ParameterClientException extends ClientException {

		private static final long serialVersionUID = -3973348710770633831L;

		public ParameterClientException() {
			super();
		}

		public ParameterClientException(String message) {
			super(message);
		}

	}

	public static class NotDefinedException extends ClientException {

		private static final long serialVersionUID = 9104428148724242889L;

		public NotDefinedException() {
			super();
		}

		public NotDefinedException(String message) {
			super(message);
		}

	}

	public static class NotAllowedValueException extends ClientException {

		private static final long serialVersionUID = 9104428148724242889L;

		public NotAllowedValueException(String message) {
			super(message);
		}

	}

	public static class ClientInvalidRequestException extends ClientException {

		private static final long serialVersionUID = 9104428148724242889L;

		public ClientInvalidRequestException(String message) {
			super(message);
		}

	}

	/**
	 * LicenseValidationNotAvailableException is a subtype of this class, so a catch for it must
	 * come before a catch for LicenseValidationException; in the other order the compiler rejects
	 * the later catch as unreachable.
	 */
	public static class LicenseValidationException extends ClientException {

		private static final long serialVersionUID = -3973348710770633831L;

		public LicenseValidationException() {
			super();
		}

		public LicenseValidationException(String message) {
			super(message);
		}

	}

	public static class LicenseValidationNotAvailableException extends LicenseValidationException {

		private static final long serialVersionUID = -3973348710770633831L;

		public LicenseValidationNotAvailableException() {
			super();
		}

		public LicenseValidationNotAvailableException(String message) {
			super(message);
		}

	}

	public static class SqlClientException extends ClientException {

		private static final long serialVersionUID = -3973348710770633831L;

		public SqlClientException() {
			super();
		}

		public SqlClientException(String message) {
			super(message);
		}

	}

	/**
	 * The one ClientException subtype besides ClientException itself that can carry a cause, which
	 * keeps the underlying timeout error attached to its stack trace.
	 */
	public static class TimeoutClientException extends ClientException {

		private static final long serialVersionUID = -3973348710770633831L;

		public TimeoutClientException(String message) {
			super(message);
		}

		public TimeoutClientException(Throwable cause) {
			super(cause);
		}

		public TimeoutClientException(String message, Throwable cause) {
			super(message, cause);
		}

	}


	public static class ClientSpecificException extends ClientException {

		private static final long serialVersionUID = -3973348710770633831L;

		public ClientSpecificException() {
			super();
		}

		public ClientSpecificException(String message) {
			super(message);
		}

	}

	/**
	 * Base of the remote family: catch blocks for its subtypes, such as RemoteRateLimitException,
	 * must come before one for RemoteRestException itself.
	 */
	public static class RemoteRestException extends Exception {

		private static final long serialVersionUID = 1L;

		public RemoteRestException() {

			super();
		}

		public RemoteRestException(String message) {

			super(message);
		}

	}

	public static class RemoteInvalidRequestException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemoteInvalidRequestException() {

			super();
		}

		public RemoteInvalidRequestException(String message) {

			super(message);
		}

	}

	public static class RemoteNotAuthorizedException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemoteNotAuthorizedException() {

			super();
		}

		public RemoteNotAuthorizedException(String message) {

			super(message);
		}

	}

	public static class RemoteDisallowedException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemoteDisallowedException(String message) {

			super(message);
		}

	}

	public static class RemoteResourceNotFoundException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemoteResourceNotFoundException() {

			super();
		}

		public RemoteResourceNotFoundException(String message) {

			super(message);
		}

	}

	public static class RemoteConflictException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemoteConflictException(String message) {

			super(message);
		}

	}

	public static class RemoteRateLimitException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemoteRateLimitException(String message) {

			super(message);
		}

	}

	public static class RemoteInternalServerErrorException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemoteInternalServerErrorException(String message) {

			super(message);
		}

	}

	public static class RemotePossibleTemporaryException extends RemoteRestException {

		private static final long serialVersionUID = 1L;

		public RemotePossibleTemporaryException(String message) {

			super(message);
		}

	}

    /**
     * Unchecked, so it can leave methods without a throws clause and passes through catch blocks
     * written for the checked families; the message is fixed and only the cause varies.
     */
    public static class InvalidPasswordException extends RuntimeException {

        public InvalidPasswordException(Exception cause) {
            super("Invalid password.", cause);
        }

    }

}
