package keys;

public enum KeyTypeE
{
	DSA( "DSA", 1, 1024 ), // $NON-NLS-1$
	
	RSA( "RSA", 2, 2048 ), // $NON-NLS-1$
	
	UNKNOWN("UNKNOWN", 4, 1024); // $NON-NLS-1$
	
	/**
	 * Every value other than 1 or 2, including UNKNOWN's own 4, yields UNKNOWN, never null.
	 */
	public static KeyTypeE fromType(int type) {
		final KeyTypeE result;
		
		switch (type) {
			case 1:
				result = DSA;
				break;

			case 2:
				result = RSA;
				break;
				
			default:
				result = UNKNOWN;
		}

		return result;
	}
	
	/**
	    * returns all valid key type values
	    */
	   public static KeyTypeE[] validValues()
	   {
		   // UNKNOWN is left out so it cannot be offered when creating a key.
		   return new KeyTypeE[] { DSA, RSA };
	   }
	private final String description;
	private final int size;
	private final int type;

	/**
	 * @param description
	 *        the description
	 * @param type
	 * @param size
	 *        the key-size
	 */
	KeyTypeE(String description, int type, int size)
	{
		this.description = description;
		this.type = type;
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return description;
	}
}
