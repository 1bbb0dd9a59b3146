package com.tellalix;

/**
 * Structure to hold address details.
 */
public class Address
{
	private String m_city = null;
	private String m_country = null;
	private java.util.List<String> m_lines = new java.util.ArrayList<String>();
	private java.util.List<String> m_recipient = new java.util.ArrayList<String>();
	private String m_state = null;
	private String m_zipCode = null;

	/**
	 * Basic constructor.
	 */
	protected Address()
	{
	}

	/**
	 * Constructor that allows parameters to be set.
	 * @param recipient Recipient.
	 * @param line Street line.
	 * @param city City.
	 * @param state State.
	 * @param zipCode Postal code.
	 * @param country Country.
	 */
	public Address(String recipient, 
					   			String line, 
					   			String city, 
					   			String state, 
					   			String zipCode, 
					   			String country)
	{
		// With a null recipient or line, the list keeps its empty field initializer value, so the
		// getters return an empty list rather than null.
		if(null != recipient)
		{
			m_recipient = new java.util.ArrayList<String>();
			m_recipient.add(recipient);
		}
		if(null != line)
		{
			m_lines = new java.util.ArrayList<String>();
			m_lines.add(line);
		}
		m_city = city;
		m_state = state;
		m_zipCode = zipCode;
		m_country = country;
	}

	/**
	 * Constructor that allows parameters to be set.
	 * @param recipient List of recipients.
	 * @param line List of street lines.
	 * @param city City.
	 * @param state State.
	 * @param zipCode Postal code.
	 * @param country Country.
	 */
	public Address(java.util.List<String> recipient, 
					   			java.util.List<String> line, 
					   			String city, 
					   			String state, 
					   			String zipCode, 
					   			String country)
	{
		// Stores the caller's lists themselves, null included, so later changes to those lists
		// show through the getters; toString iterates both lists, so they must be non-null before
		// it is called.
		m_recipient = recipient;
		m_lines = line;
		m_city = city;
		m_state = state;
		m_zipCode = zipCode;
		m_country = country;
	}

	/**
	 * Get the address city.
	 * @return Address city or null if it has not been set.
	 */
	public String getCity()
	{
		return m_city;
	}

	/**
	 * Get the address country.
	 * @return Address country or null if it has not been set.
	 */
	public String getCountry()
	{
		return m_country;
	}

	/**
	 * Get the collection of address lines, in the order they should be used in.
	 * @return Collection of address lines.
	 */
	public java.util.List<String> getLines()
	{
		return m_lines;
	}

	/**
	 * Get the collection of address recipients.
	 * @return Collection of address recipients.
	 */
	public java.util.List<String> getRecipient()
	{
		return m_recipient;
	}

	/**
	 * Get the address state.
	 * @return Address state or null if it has not been set.
	 */
	public String getState()
	{
		return m_state;
	}

	/**
	 * Get the address zip code.
	 * @return Address zip code or null if it has not been set.
	 */
	public String getZipCode()
	{
		return m_zipCode;
	}

	protected boolean isEmpty()
	{
		return m_city == null &&
				m_country == null &&
				(m_lines == null || m_lines.size() == 0) &&
				(m_recipient == null || m_recipient.size() == 0) &&
				m_state == null &&
				m_zipCode == null;
	}

	/**
	 * Set the address city.
	 * @param city City.
	 */
	public void setCity(String city)
	{
		m_city = city;
	}

	/**
	 * Set the address country.
	 * @param country Country.
	 */
	public void setCountry(String country)
	{
		m_country = country;
	}

	/**
	 * Set to a street name.
	 * @param line Street name.
	 */
	public void setLines(String line)
	{
		// Replaces any existing list with a new one-element list; a null argument gives a list
		// holding null, which isEmpty counts as non-empty.
		m_lines = new java.util.ArrayList<String>();
		m_lines.add(line);
	}

	/**
	 * Set the line part of the address.
	 * @param lines Lines of the address in the order they should be used.
	 */
	public void setLines(java.util.List<String> lines)
	{
		m_lines = lines;
	}

	/**
	 * Set to a single recipient in the address.
	 * @param recipient Recipient to set in the address.
	 */
	public void setRecipient(String recipient)
	{
		m_recipient = new java.util.ArrayList<String>();
		m_recipient.add(recipient);
	}

	/**
	 * Set the recipient part of the address.
	 * @param recipient List of recipients in the address.
	 */
	public void setRecipient(java.util.List<String> recipient)
	{
		m_recipient = recipient;
	}

	/**
	 * Set the address state.
	 * @param state State.
	 */
	public void setState(String state)
	{
		m_state = state;
	}

	/**
	 * Set the address zip code.
	 * @param zipCode Zip code.
	 */
	public void setZipCode(String zipCode)
	{
		m_zipCode = zipCode;
	}

	/**
	 * Return a string representation of the address for debugging purposes.
	 * @return Returns a summary of the address.
	 */
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();

		// Recipients, then lines, each followed by ':', then city:state:zip:country, with null
		// fields printed as "null". Recipient "A", line "1 High St", city "X" and the rest null
		// give "A:1 High St:X:null:null:null".
		for(final String recipient : m_recipient)
		{
			builder.append(recipient);
			builder.append(":");
		}

		for(final String line : m_lines)
		{
			builder.append(line);
			builder.append(":");
		}

		builder.append(m_city);
		builder.append(":");
		builder.append(m_state);
		builder.append(":");
		builder.append(m_zipCode);
		builder.append(":");
		builder.append(m_country);
		return builder.toString();
	}
}
