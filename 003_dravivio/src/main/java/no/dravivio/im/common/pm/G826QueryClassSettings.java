/*
 * Holds the G826 options of a PM query: 15 minute or 24 hour counters, which history entry (0 for
 * current values, 1 to 16 for earlier intervals), whether time attributes are included, and an
 * optional class index. getContext turns interval and history into a short tag.
 */
package no.dravivio.im.common.pm;

public class G826QueryClassSettings extends PMQueryClassSettings {

	public final static int INTERVAL_15M = 0;
	public final static int INTERVAL_24H = 1;

	public final static int CURRENT_VALUES = 0;
	public final static int HISTORICAL_LAST = 1;
	public final static int HISTORICAL_15M_2 = 2;
	public final static int HISTORICAL_15M_3 = 3;
	public final static int HISTORICAL_15M_4 = 4;
	public final static int HISTORICAL_15M_5 = 5;
	public final static int HISTORICAL_15M_6 = 6;
	public final static int HISTORICAL_15M_7 = 7;
	public final static int HISTORICAL_15M_8 = 8;
	public final static int HISTORICAL_15M_9 = 9;
	public final static int HISTORICAL_15M_10 = 10;
	public final static int HISTORICAL_15M_11 = 11;
	public final static int HISTORICAL_15M_12 = 12;
	public final static int HISTORICAL_15M_13 = 13;
	public final static int HISTORICAL_15M_14 = 14;
	public final static int HISTORICAL_15M_15 = 15;
	public final static int HISTORICAL_15M_16 = 16;
	
	//0-16 might be value for 15M interval. 
	private int history = 0;
	private int interval = 0;
	/**
	 * This stays -1 unless the four-argument constructor sets it.
	 */
	private int pmClassIndex = -1;
	private boolean includeTimeAtts = false;

	public G826QueryClassSettings(int pmInterval, int pmHistory) {
		super(CollectorConstants.G826_CLASS);
		history = pmHistory;
		interval = pmInterval;
	}
	
	public G826QueryClassSettings(int pmInterval, int pmHistory, boolean time) {
		super(CollectorConstants.G826_CLASS);
		history = pmHistory;
		interval = pmInterval;
		includeTimeAtts = time;
	}

	public G826QueryClassSettings(
		int pmClassIndex,
		int pmInterval,
		int pmHistory,
		boolean time) {

		super(CollectorConstants.G826_CLASS);
		this.history = pmHistory;
		this.interval = pmInterval;
		this.includeTimeAtts = time;
		this.pmClassIndex = pmClassIndex;
	}

	public int getInterval() {
		return this.interval;
	}
	
	public int getPmclassIndex() {
		return this.pmClassIndex;
	}

	public int getHistory() {
		return this.history;
	}
	
	public boolean includeTimeAtts() {
		return this.includeTimeAtts;
	}
	
	public String getContext() {
		boolean history = false;
		if( this.history != G826QueryClassSettings.CURRENT_VALUES ) {
			history = true;
		}
		String context = history ? "I" : "C";
		// Only INTERVAL_15M yields 15 and every other interval yields 24, so interval 1 with
		// history 2 gives I24, the same code used inside context strings such as <RS_I24>.
		context += (interval == INTERVAL_15M ? "15" : "24");
		return context;
	}
}
