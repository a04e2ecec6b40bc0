package com.rennenia.licensing;

public class Consts
{
	/**
	 * Response codes of the Market billing API, in the order of their numbers.
	 */
	public enum ResponseCode
	{
		/**
		 * The order of declaration is the number of the code: RESULT_OK is 0 and
		 * RESULT_ITEM_UNAVAILABLE is 4. Reordering changes every lookup.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * The constant of a code; an unknown code gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = ResponseCode.values();
			// Negative numbers and numbers past the last code, such as 42, give RESULT_ERROR
			// rather than throwing.
			if (index < 0 || index >= values.length)
			{
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
