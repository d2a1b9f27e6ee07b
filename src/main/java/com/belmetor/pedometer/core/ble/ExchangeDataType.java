/*
 * Which of the three exchanges is running: today's current data, the stored day records or the
 * stored sleep records.
 */
package com.belmetor.pedometer.core.ble;

public enum ExchangeDataType {
	ExchangeTypeCurrentData, ExchangeTypePedoData, ExchangeTypeSleepData
}
