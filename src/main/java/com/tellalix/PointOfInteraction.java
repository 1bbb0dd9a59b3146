/*
 * Holds the card-reading device's description as five optional strings with plain getters and
 * setters. Request writes each non-null value as an attribute of its PointOfInteraction element
 * and leaves out those still null, so any subset may be set.
 */
package com.tellalix;

/**
 * The device that read the card (the PIN pad): make, model, serial number and firmware.
 */
public class PointOfInteraction implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * All five fields start null, and no setter checks its input.
	 */
	private String m_make;
	private String m_model;
	private String m_serialNumber;
	private String m_firmwareName;
	private String m_firmwareVersion;

	public String getMake()
	{
		return m_make;
	}

	public void setMake(String make)
	{
		m_make = make;
	}

	public String getModel()
	{
		return m_model;
	}

	public void setModel(String model)
	{
		m_model = model;
	}

	public String getSerialNumber()
	{
		return m_serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		m_serialNumber = serialNumber;
	}

	public String getFirmwareName()
	{
		return m_firmwareName;
	}

	public void setFirmwareName(String firmwareName)
	{
		m_firmwareName = firmwareName;
	}

	public String getFirmwareVersion()
	{
		return m_firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion)
	{
		m_firmwareVersion = firmwareVersion;
	}
}
