package de.garmenia.foodlogger;

/**
 * A child row of the activity list: one activity, with the fields of its Activity2 record.
 */
class ActivityChild extends FoodLoggerDatabase.Activity2 {
}
