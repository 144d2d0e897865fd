/*
 * Declares an analytics contract: logging events, optionally with a label or key-value maps,
 * counting events, and supplying a user id.
 */
package com.norbelor.lib.intf;

import java.util.List;
import java.util.Map;

public interface IHolaAnalysis {

	void log(String event);

	void count(String event);

	void log(String event, String label);

	void log(String k, Map<String, String> kvMap);

	void log(String k, List<Map<String, String>> kvMapList);

	String getUserId();
}
