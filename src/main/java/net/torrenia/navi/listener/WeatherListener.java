/*
 * Declares an empty class whose main method does nothing when run.
 */
package net.torrenia.navi.listener;

public class WeatherListener {

	public static void main(String[] args) {
	}

}
