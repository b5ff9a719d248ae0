package de.garmenia.foodlogger;

/**
 * Fetches the activities (list.xml: a root with one &lt;activity&gt; record per activity, its
 * &lt;group&gt; the parent group's id) as Activity2 records with isNode "0".
 */
public class ActivityListRequest extends GroupListRequest {

	public ActivityListRequest() {
		isNode = "0";
	}
}
