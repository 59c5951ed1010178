/*
 * Launches the app, then reads UTF-8 lines until quit, end of input or the app closing; every
 * command, even a failed one, is followed by a fresh print of the screen, and execute() maps a
 * line's first word to a Screen call.
 */
package com.telnevio.cwt.host;

import android.content.Intent;

import com.telnevio.cwt.gis.AreaInfo;
import com.telnevio.cwt.gis.CarInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The start's session under Robolectric (the app's host here): launches the app and reads commands
 * from standard input, one a line, printing the screen after each. Run through {@link Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {
	static final String HELP = "commands: show | type ID TEXT | click ID | click \"TEXT\" | item ID N | check ID | seek ID N"
			+ " | menu ID | back | touch ID X Y | longpress ID X Y | wait SECONDS | start CLASS KEY=VALUE... | quit\n"
			+ "  an ID may be LIST:N:ID, the view ID in row N of the list LIST\n"
			+ "  start extras: KEY=text, KEY:int=5, KEY:long=5, KEY:bool=true, KEY:double=1.5,\n"
			+ "  KEY:cars=1001/闽A12345,1002 (CarInfo list), KEY:areas=0101/福州车队 (AreaInfo list)";

	@Test
	public void run() throws Exception {
		Screen screen = new Screen(System.getProperty("gis.server"));
		screen.launch();
		System.out.println(HELP);
		System.out.print(screen.show());
		System.out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while (screen.top() != null && (line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.equals("quit")) {
				break;
			}
			System.out.println("> " + line);
			try {
				execute(screen, line);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			System.out.print(screen.show());
			System.out.flush();
		}
	}

	private static void execute(Screen screen, String line) throws Exception {
		String[] w = line.split("\\s+");
		// rest is the text after the first occurrence of the second word, so "type name Li Lei"
		// hands type the text "Li Lei" with its inner space kept.
		String rest = w.length > 2 ? line.substring(line.indexOf(w[1]) + w[1].length()).trim() : "";
		switch (w[0]) {
		case "show":
			break;
		case "type":
			screen.type(w[1], rest);
			break;
		case "click":
			screen.click(line.substring(6).trim());
			break;
		case "item":
			screen.item(w[1], Integer.parseInt(w[2]));
			break;
		case "check":
			screen.check(w[1]);
			break;
		case "seek":
			screen.seek(w[1], Integer.parseInt(w[2]));
			break;
		case "menu":
			screen.menu(w[1]);
			break;
		case "back":
			screen.back();
			break;
		case "touch":
		case "longpress":
			screen.touch(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3]), w[0].equals("longpress"));
			break;
		case "wait":
			screen.settle((long) (Double.parseDouble(w[1]) * 1000));
			break;
		case "start":
			Intent intent = new Intent();
			for (int i = 2; i < w.length; i++) {
				String key = w[i].substring(0, w[i].indexOf('='));
				String value = w[i].substring(w[i].indexOf('=') + 1);
				if (key.endsWith(":int")) {
					intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
				} else if (key.endsWith(":long")) {
					intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
				} else if (key.endsWith(":bool")) {
					intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
				} else if (key.endsWith(":double")) {
					intent.putExtra(key.substring(0, key.length() - 7), Double.parseDouble(value));
				} else if (key.endsWith(":cars")) {
					// a list of cars (Parcelable CarInfo) as a calling screen hands it: ID/PLATE,...
					ArrayList<CarInfo> cars = new ArrayList<CarInfo>();
					for (String car : value.split(",")) {
						cars.add(new CarInfo(car.split("/")[0], car.contains("/") ? car.split("/")[1] : "", "", ""));
					}
					intent.putParcelableArrayListExtra(key.substring(0, key.length() - 5), cars);
				} else if (key.endsWith(":areas")) {
					// a list of areas (Parcelable AreaInfo): CODE/NAME,...
					ArrayList<AreaInfo> areas = new ArrayList<AreaInfo>();
					for (String area : value.split(",")) {
						areas.add(new AreaInfo("", area.split("/")[0], area.contains("/") ? area.split("/")[1] : ""));
					}
					intent.putParcelableArrayListExtra(key.substring(0, key.length() - 6), areas);
				} else {
					intent.putExtra(key, value);
				}
			}
			screen.startActivity(w[1], intent);
			break;
		default:
			System.out.println(HELP);
		}
	}
}
