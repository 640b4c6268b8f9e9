/*
 * Keeps the latest string value and a separator-joined history of up to maxLength recent values,
 * and mirrors both into Crashlytics custom keys after each change. initWithMaxLength must run
 * first, because it creates the history buffer and sets both keys.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.lib.faextension.FIRCrashlytics;
import com.evvitro.games.lib.interop.NSMutableString;

@SuppressWarnings("SameParameterValue")
public class DebugValueHistory {
	public int maxLength;
	public int length;
	public String separator;
	public String currentValue;
	public NSMutableString valueHistory;
	
	public String currentValueKey;
	public String valueHistoryKey;
	public boolean allowRepeats;
	public DebugValueHistory() {
		
	}
	
	public DebugValueHistory initWithMaxLength(int _maxLength, String _separator, String start, String _crashlyticsCurrentValueKey, String _crashlyticsValueHistoryKey) {
		maxLength = _maxLength;
		separator = _separator;
		currentValue = (start != null ? start : "");
		length = (start != null ? 1 : 0);
		valueHistory = new NSMutableString().initWithString(currentValue);
		currentValueKey = _crashlyticsCurrentValueKey;
		valueHistoryKey = _crashlyticsValueHistoryKey;
		
		FIRCrashlytics.crashlytics().setCustomValue(currentValue, currentValueKey);
		FIRCrashlytics.crashlytics().setCustomValue(valueHistory, valueHistoryKey);
		
		return this;
	}
	
	/**
	 * Updates only the current value; the history is left unchanged.
	 */
	public void setValue(String newValue) {
		currentValue = newValue;
		FIRCrashlytics.crashlytics().setCustomValue(currentValue, currentValueKey);
	}
	
	public void addValue(String newValue) {
		try {
			//check current value
			if (newValue == null || (!allowRepeats && newValue.equals(currentValue))) {
				return;
			}
			currentValue = newValue;
			FIRCrashlytics.crashlytics().setCustomValue(currentValue, currentValueKey);
			
			//update length
			if (length == maxLength) {
				// At capacity, the oldest entry is dropped by cutting everything up to and
				// including the first separator, so the count stays at maxLength.
				try {
					//truncate beginning
					valueHistory = new NSMutableString(valueHistory.substringFromIndex(valueHistory.rangeOfString(separator).location + separator.length()));
				} catch (Exception ignored) {
				}
			} else {
				length += 1;
			}
			
			valueHistory.appendFormat("%s%s", separator, newValue);
			
			//cap to 1000 chars
			if (valueHistory.length > 1e3) {
				valueHistory = new NSMutableString(valueHistory.substringFromIndex(valueHistory.length - (int)1e3));
			}
			FIRCrashlytics.crashlytics().setCustomValue(valueHistory, valueHistoryKey);
		} catch (Exception ignored) {
		}
	}
}
