package com.torrira.ucdroid.ucapp.provider;

import com.torrira.ucdroid.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server stand-in on a copy of the sample where ginza holds n more events, one a day from July on, or n more spots. */
public final class MoreEvents {
	public static final String PARK = "00001c0000000000000200000c010003";
	public static final String AROMA = "00001c0000000000000200000c010001";
	/** Latitude and longitude of the first stall's place. */
	public static final double[] STALLS = {35.6750, 139.7700};

	private MoreEvents() {
	}

	/** Event i (1..n) has ucode ...d01 + hex(0x100 + i) and refers to the park (even i) or Cafe Aroma (odd i). */
	public static String ucode(int i) {
		return String.format("00001c0000000000000200000d01%04x", 0x100 + i);
	}

	public static void start(int n) throws Exception {
		start(n, "EventInfo");
	}

	/** As start(n), with contents of the given class (EventInfo or SpotNews). */
	public static void start(int n, String kind) throws Exception {
		Path data = sample();
		JSONObject site = ginza(data);
		for (int i = 1; i <= n; i++) {
			String day = LocalDate.of(2024, 7, 1).plusDays(i) + "T09:00:00+0900";
			JSONObject c = new JSONObject().put("ucode", ucode(i)).put("status", "public")
					.put("class", new JSONObject().put("id", kind)).put("title", "Event " + i)
					.put("created_at", day).put("updated_at", day);
			String spot = i % 2 == 0 ? PARK : AROMA;
			// events refer to their spot, spot news has its one spot
			site.getJSONArray("contents").put(kind.equals("EventInfo") ? c.put("references", new JSONArray().put(spot)) : c.put("spot", spot));
		}
		start(data, site);
	}

	/** The stand-in where ginza holds n more spots, "Stall 1" to "Stall n", a metre apart northwards from STALLS. */
	public static void startWithStalls(int n) throws Exception {
		Path data = sample();
		JSONObject site = ginza(data);
		for (int i = 1; i <= n; i++) {
			site.getJSONArray("spots").put(new JSONObject().put("ucode", String.format("00001c0000000000000200000c03%04x", i))
					.put("status", "public").put("name", "Stall " + i).put("updated_at", "2024-05-02T10:00:00+0900")
					.put("area", new JSONObject().put("floor", 0)
							.put("point", String.format(Locale.ROOT, "POINT(%.5f %.5f)", STALLS[1], STALLS[0] + i * 0.00001))));
		}
		start(data, site);
	}

	private static Path sample() throws Exception {
		Path data = Files.createTempDirectory("standin");
		Path sample = new File(System.getProperty("standin.data")).toPath();
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, data.resolve(sample.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return data;
	}

	private static JSONObject ginza(Path data) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(data.resolve("sites/ginza.json")), StandardCharsets.UTF_8));
	}

	private static void start(Path data, JSONObject ginza) throws Exception {
		Files.write(data.resolve("sites/ginza.json"), ginza.toString().getBytes(StandardCharsets.UTF_8));
		StandInServer.start(data.toFile(), new File(System.getProperty("standin.keystore")), "standin", 443);
	}
}
