/*
 * Keeps the schedule for terminal-management checks, meaning when a status check or configuration
 * update is due, plus the flags the server sets. One shared instance is loaded from the
 * tms_properties store by initialise; getInstance hands out copies, callers change a copy through
 * the setters and record methods, and save writes it back into the shared instance and then to the
 * store. initialise must run before getInstance or save, which otherwise throw, and reset returns
 * to that uninitialised state. All timing compares wall-clock milliseconds against intervals held
 * in minutes or days.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TmsConfigurationErrorCode;

import java.util.Date;

class TmsState { 

    private long lastSuccessfulConfigUpdateTime;
    private boolean requireFullConfigUpdate;
    private String lastConfigUpdateUtc;
    private int maximumDaysBetweenConfigUpdates;
    /**
     * Holds the software version that was current when the server asked for an application update,
     * or null; isApplicationUpdateRequired compares against it.
     */
    private String applicationUpdateRequired;
    private boolean configUpdateRequired;
    private int minimumMinutesBetweenStatusChecks;
    private long lastSuccessfulStatusUpdateTime;
    private long lastAttemptedStatusUpdateTime;
    /**
     * Combined result of parseTerminalState, true only when all three flags in the server's value
     * are set.
     */
    private boolean terminalState;
    private String lastVersionConfigUpdatePerformed;

    private static TmsState instance;

    /**
     * Initialise the shared TmsState from the stored properties.
     */
    static synchronized void initialise() {
        // Rereads every value from the store, replacing any existing shared instance.
        instance = new TmsState();
    }
    
    static synchronized boolean isInitialised() {
        return instance != null;
    }

    /**
     * Retrieve a snapshot copy of the current TmsState. 
     */
    static synchronized TmsState getInstance() {
        if(!isInitialised()) {
            throw new CardEaseMobileInitialisationException("CardEaseMobile hasn't been initialised");
        }
        // Callers get a copy, so their changes stay private until save; when two callers save
        // copies, the later save wins for every field.
        return new TmsState(instance);
    }
    
    /**
     * Reset the current TmsState.
     */
    static synchronized void reset() {
        instance = null;
    }
    
    private TmsState() {
        final PropertyDatabase propertyDb = PropertyDatabase.getInstance();
        
        this.lastSuccessfulConfigUpdateTime = propertyDb.getLong("tms_properties", "lastSuccessfulConfigUpdateTime", 0L);
        
        // Defaults when nothing is stored: a full update is required and status checks are 60
        // minutes apart, while the maximum days between updates is 0, which makes every time-based
        // config check due.
        this.requireFullConfigUpdate = propertyDb.getBoolean("tms_properties", "requireFullConfigUpdate", true);
        
        this.lastConfigUpdateUtc = propertyDb.getString("tms_properties", "lastConfigUpdateUtc", null);
        
        this.maximumDaysBetweenConfigUpdates = propertyDb.getInt("tms_properties", "maximumDaysBetweenConfigUpdates", 0);
        
        this.applicationUpdateRequired = propertyDb.getString("tms_properties", "applicationUpdateRequired", null);
        
        this.configUpdateRequired = propertyDb.getBoolean("tms_properties", "configUpdateRequired", false);
        
        this.minimumMinutesBetweenStatusChecks = propertyDb.getInt("tms_properties", "minimumMinutesBetweenStatusChecks", 60);
        
        this.lastSuccessfulStatusUpdateTime = propertyDb.getLong("tms_properties", "lastSuccessfulStatusUpdateTime", 0L);
        
        this.lastAttemptedStatusUpdateTime = propertyDb.getLong("tms_properties", "lastAttemptedStatusUpdateTime", 0L);
        
        this.terminalState = propertyDb.getBoolean("tms_properties", "terminalState", false);
        
        this.lastVersionConfigUpdatePerformed = propertyDb.getString("tms_properties", "lastVersionConfigUpdatePerformed", null);
    }
    
    private TmsState(TmsState other) {
        copyState(other, this);
    }

    /**
     * Copies every field; a new field must be added here as well as to the constructor and save,
     * or copies and saves will drop it.
     */
    private static void copyState(TmsState source, TmsState target) {
        target.lastSuccessfulConfigUpdateTime = source.lastSuccessfulConfigUpdateTime;
        target.requireFullConfigUpdate = source.requireFullConfigUpdate;
        target.lastConfigUpdateUtc = source.lastConfigUpdateUtc;
        target.maximumDaysBetweenConfigUpdates = source.maximumDaysBetweenConfigUpdates;
        target.applicationUpdateRequired = source.applicationUpdateRequired;
        target.configUpdateRequired = source.configUpdateRequired;
        target.minimumMinutesBetweenStatusChecks = source.minimumMinutesBetweenStatusChecks;
        target.lastSuccessfulStatusUpdateTime = source.lastSuccessfulStatusUpdateTime;
        target.lastAttemptedStatusUpdateTime = source.lastAttemptedStatusUpdateTime;
        target.terminalState = source.terminalState;
        target.lastVersionConfigUpdatePerformed = source.lastVersionConfigUpdatePerformed;
    }
    
    void save() throws StorageException {
        // Only the copy back into the shared instance happens under the class lock; the database
        // writes below run after it is released.
        synchronized (TmsState.class) {
            if (!isInitialised()) {
                throw new CardEaseMobileInitialisationException("CardEaseMobile hasn't been initialised");
            }
            copyState(this, instance);
        }
        final PropertyDatabase propertyDb = PropertyDatabase.getInstance();
        propertyDb.beginTransaction();
        propertyDb.putLong("tms_properties", "lastSuccessfulConfigUpdateTime", this.lastSuccessfulConfigUpdateTime);
        propertyDb.putBoolean("tms_properties", "requireFullConfigUpdate", this.requireFullConfigUpdate);
        propertyDb.putString("tms_properties", "lastConfigUpdateUtc", this.lastConfigUpdateUtc);
        propertyDb.putInt("tms_properties", "maximumDaysBetweenConfigUpdates", this.maximumDaysBetweenConfigUpdates);
        propertyDb.putString("tms_properties", "applicationUpdateRequired", this.applicationUpdateRequired);
        propertyDb.putBoolean("tms_properties", "configUpdateRequired", this.configUpdateRequired);
        propertyDb.putInt("tms_properties", "minimumMinutesBetweenStatusChecks", this.minimumMinutesBetweenStatusChecks);
        propertyDb.putLong("tms_properties", "lastSuccessfulStatusUpdateTime", this.lastSuccessfulStatusUpdateTime);
        propertyDb.putLong("tms_properties", "lastAttemptedStatusUpdateTime", this.lastAttemptedStatusUpdateTime);
        propertyDb.putBoolean("tms_properties", "terminalState", this.terminalState);
        propertyDb.putString("tms_properties", "lastVersionConfigUpdatePerformed", this.lastVersionConfigUpdatePerformed);
        propertyDb.setTransactionSuccessful();
        propertyDb.endTransaction();
    }
	
    void setRequireFullConfigUpdate() {
    	this.requireFullConfigUpdate = true;
    }
    
    /**
     * Stamping the current software version keeps isConfigUpdateDue false until the version
     * changes or the interval runs out.
     */
    void recordSuccessfulConfigUpdate() {
        this.requireFullConfigUpdate = false;
        this.lastSuccessfulConfigUpdateTime = new Date().getTime();
        this.configUpdateRequired = false;
        this.lastVersionConfigUpdatePerformed = CardEaseMobileProperties.getSoftwareVersion();
    }

    boolean isConfigUpdateDue() {
        if (this.requireFullConfigUpdate || this.configUpdateRequired) {
        	return true; 
        }
        // A stored version of null, as on a fresh store, never equals the current version, so an
        // update is due.
        if (!CardEaseMobileProperties.getSoftwareVersion().equals(this.lastVersionConfigUpdatePerformed)) {
        	return true; 
        }
        final long now = new Date().getTime();
        final long lastUpdate = this.lastSuccessfulConfigUpdateTime;
        // Days become milliseconds in long arithmetic: 10 days is 864,000,000 ms, and an update
        // becomes due past 95% of that, 820,800,000 ms or 9.5 days.
        final long maxInterval = ((long)this.maximumDaysBetweenConfigUpdates) * 24 * 60 * 60 * 1000;
        return (now - lastUpdate) > (maxInterval * 0.95);
    }
    
    /**
     * Same checks as isConfigUpdateDue but the full interval must pass; with 10 days, overdue
     * after 864,000,000 ms.
     */
    boolean isConfigUpdateOverdue() {
        if(this.requireFullConfigUpdate || this.configUpdateRequired) {
        	return true;
        }
        if (!CardEaseMobileProperties.getSoftwareVersion().equals(this.lastVersionConfigUpdatePerformed)) {
        	return true; 
        }
        final long now = new Date().getTime();
        final long lastUpdate = this.lastSuccessfulConfigUpdateTime;
        final long maxInterval = ((long)this.maximumDaysBetweenConfigUpdates) * 24 * 60 * 60 * 1000;
        return (now - lastUpdate) > maxInterval;
    }
    
    /**
     * Skips the flag and version checks, and the argument scales the interval rather than adding
     * to it, so 0.5 with a 10-day maximum is true once more than 5 days have passed.
     */
    boolean isConfigUpdateDueWithin(double days) {
    	final long now = new Date().getTime();
        final long lastUpdate = this.lastSuccessfulConfigUpdateTime;
        final long maxInterval = ((long)this.maximumDaysBetweenConfigUpdates) * 24 * 60 * 60 * 1000;
        return (now - lastUpdate) > maxInterval * days;
    }
    
	boolean isRequireFullConfigUpdate() {
		return requireFullConfigUpdate;
	}

	String getLastConfigUpdateUtc() {
		return lastConfigUpdateUtc;
	}

    void setLastConfigUpdateUtc(String lastConfigUpdateUtc) {
        this.lastConfigUpdateUtc = lastConfigUpdateUtc;
    }

    void setMaximumDaysBetweenConfigUpdates(String maxDays) throws TmsConfigurationException {
        try {
            // On a non-numeric value the exception is thrown and the previous value stays.
            this.maximumDaysBetweenConfigUpdates = Integer.parseInt(maxDays);
        } catch(NumberFormatException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MaximumDaysBetweenConfigurationUpdates);
        }
    }
    
    /**
     * Accepts at most one character: "0" records the current software version, while an empty
     * string or any other single character clears the request.
     */
    void setApplicationUpdateRequired(String value) throws TmsConfigurationException {
    	if (value.length() > 1) {
    		throw new TmsConfigurationException(TmsConfigurationErrorCode.ApplicationState);
    	} else if (value.length() == 1 && value.charAt(0) == '0') {
    		this.applicationUpdateRequired = CardEaseMobileProperties.getSoftwareVersion();
    	} else {
    		this.applicationUpdateRequired = null;
    	}
    }
    
    boolean isApplicationUpdateRequired() {
        // True only while the recorded version is still the running one, so once the software
        // version changes the request lapses without a new server message.
        return applicationUpdateRequired != null && applicationUpdateRequired.equals(CardEaseMobileProperties.getSoftwareVersion());
    }
    
    /**
     * Any non-empty value, "0" included, sets the flag; only an empty string clears it.
     */
    void setConfigUpdateRequired(String value) {
    	if (value.length() > 0) {
    		this.configUpdateRequired = true;
    	} else {
    		this.configUpdateRequired = false;
    	}
    }

	void setMinimumMinutesBetweenStatusChecks(String minutes) throws TmsConfigurationException {
        final int mins;
    	try {
            mins = Integer.parseInt(minutes);
        } catch(NumberFormatException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MinimumMinutesBetweenStatusUpdates);
        }
        // Zero is rejected along with non-numeric text, and on either failure the previous
        // interval is kept.
        if(mins == 0) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MinimumMinutesBetweenStatusUpdates);
        }
        this.minimumMinutesBetweenStatusChecks = mins;
	}
	
    boolean isStatusCheckDue() {
        final long now = new Date().getTime();
        final long lastAttempt = this.lastAttemptedStatusUpdateTime;
        final long maxInterval = ((long)this.minimumMinutesBetweenStatusChecks) * 60 * 1000;
        // Measured from the last attempt, with half the interval again as slack: with 60 minutes
        // it is due after more than 5,400,000 ms, which is 90 minutes.
        return (now - lastAttempt) > (maxInterval * 1.5);
    }
    
    /**
     * Measured from the last success with no slack, so failed attempts recorded by
     * recordStatusAttempt do not hold this off.
     */
    boolean isStatusUpdateOverdue() {
        final long now = new Date().getTime();
        final long lastSuccessful = this.lastSuccessfulStatusUpdateTime;
        final long maxInterval = ((long)this.minimumMinutesBetweenStatusChecks) * 60 * 1000;
        return (now - lastSuccessful) > maxInterval;
    }

    void recordStatusAttempt() {
        this.lastAttemptedStatusUpdateTime = new Date().getTime();
    }
    
    void recordStatusSuccess() {
        this.lastSuccessfulStatusUpdateTime = new Date().getTime();
        // A success counts as an attempt too, which restarts the isStatusCheckDue timer.
        this.lastAttemptedStatusUpdateTime = this.lastSuccessfulStatusUpdateTime;
    }

    void parseTerminalState(String value) throws TmsConfigurationException {
        // The value must be three flag characters with pipes at positions 1 and 3; the length test
        // runs first so the charAt calls stay in range.
        if (value.length() != 5) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalState);
        } else {
            if (value.charAt(1) != '|' || value.charAt(3) != '|') {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalState);
            }
        }
        // Any '0' flag makes the state false, so "1|1|1" gives true and "1|0|1" gives false;
        // characters other than '0' count as set.
        if (value.charAt(0) == '0' || value.charAt(2) == '0' || value.charAt(4) == '0') {
            this.terminalState = false;
        } else {
            this.terminalState = true;
        }
    }
    
    void setTerminalState(boolean terminalState) {
        this.terminalState = terminalState;
    }
    
	boolean isTerminalState() {
		return terminalState;
	}

}
