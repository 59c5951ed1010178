/*
 * 跟踪服务器替身：代替应用所连的车辆跟踪服务器（http://<ServerIP>/SearchCarNet/…），那台服务器在此无法得到。
 * 只用 JDK（com.sun.net.httpserver），绑定 127.0.0.1，数据取自同目录的 server-data.json（类路径资源），
 * 应用改动的状态只存在内存里。它同时代替终端（指令在下发 TERMINAL_DELAY 毫秒后由在线终端执行）
 * 和短信网关（验证码打印到标准输出）。
 *   表单调用：POST /SearchCarNet/Service.ashx，字段 method 选择调用，客户端接受 gzip 时压缩应答；
 *   JSON 调用：GET /SearchCarNet/Service.svc/json/<Op>/<段…>；
 *   升级：/SearchCarNet/apk/Version.xml 及其所指的安装包。
 * 单独运行（类路径含编译后的本类和 server-data.json，如 target/test-classes）：
 *   java -Dserver.port=18081 -cp target/test-classes com.telnevio.cwt.host.TrackingServer
 * 会话：CheckAuthority 成功后记下用户及其设备 IMEI；按路径调用的接口不带用户名，凭路径最后一段的 IMEI
 * 找回用户（缺失的 IMEI 记作空串）。未登录的调用得到 LOGIN_TIMEOUT，应用随即重登录再试。
 */
package com.telnevio.cwt.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class TrackingServer {

	/** 登录超时文字，与应用的 R.string.login_timeout 相同 */
	public static final String LOGIN_TIMEOUT = "登录超时，请重新登录";
	/** 终端收到指令后应答所需的时间（毫秒） */
	public static final long TERMINAL_DELAY = 5000;
	/** 短信验证码有效期（毫秒） */
	private static final long SMS_VALID = 5 * 60 * 1000;
	private static final String BASE = "/SearchCarNet/";
	/** 针对某辆车的表单调用 */
	private static final List<String> CAR_CALLS = Arrays.asList("AlterCarInfo", "AlterCarPwd", "GetTerminalConfigResult",
			"SetVibl", "SetVibchk", "SendCheckBattery", "ReceiveSetVibl", "ReceiveSetVibchk", "ReceiveCheckBattery",
			"CheckCmdStatus", "SetCustomRegionAlarm", "CancelCustomRegionAlarm", "SetCityRegionAlarm",
			"CancelCityRegionAlarm", "CheckCarAlarmStatus");

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Random mRandom = new Random();
	/** 数据文件中的时间以此刻（取整到分钟）为基准 */
	private final long mStartTime = System.currentTimeMillis() / 60000 * 60000;

	private Obj mData;
	private byte[] mApk;
	private final Map<String, Obj> mUsers = new LinkedHashMap<String, Obj>();
	private final Map<String, Obj> mCars = new LinkedHashMap<String, Obj>();
	private final Map<String, Obj> mDistricts = new LinkedHashMap<String, Obj>();
	/** 已登录的用户 */
	private final Set<String> mSessions = new HashSet<String>();
	/** 设备 IMEI → 在该设备上登录的用户（按路径调用的接口不带用户名） */
	private final Map<String, String> mImeiUsers = new HashMap<String, String>();
	private final Map<Integer, Obj> mOrders = new LinkedHashMap<Integer, Obj>();
	private int mNextOrderId = 1;
	private final List<String> mRegistrations = new ArrayList<String>();
	private String mLastCaptcha;

	/**
	 * 读入数据并在 127.0.0.1 的指定端口上开始服务
	 * @param port 端口，0 表示任取一个空闲端口
	 */
	public static TrackingServer start(int port) throws IOException {
		return new TrackingServer(port);
	}

	private TrackingServer(int port) throws IOException {
		load();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext(BASE, this::handle);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TrackingServer");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		TrackingServer server = start(Integer.parseInt(System.getProperty("server.port", "18081")));
		System.out.println("跟踪服务器已启动：http://127.0.0.1:" + server.getPort() + BASE
				+ "（应用的服务器地址填 127.0.0.1:" + server.getPort() + "）");
	}

	// ---------------------------------------------------------------- 供测试查看存下的状态

	/** 车辆当前状态的副本：num、owner、carPwd、vibl、vibchk、customAlarm/customAlarmType、cityAlarmKey/cityAlarm/cityAlarmType 等 */
	public synchronized Map<String, Object> getCar(String carId) {
		settle();
		Obj c = mCars.get(carId);
		if (c == null)
			return null;
		Obj copy = new Obj();
		copy.putAll(c);
		copy.remove("track");
		return copy;
	}

	/** 用户当前状态的副本：password、regions（自定义区域名称）、sms（最近一次短信验证码） */
	public synchronized Map<String, Object> getUser(String userId) {
		Obj u = mUsers.get(userId);
		if (u == null)
			return null;
		Obj copy = new Obj();
		copy.putAll(u);
		List<Object> names = new ArrayList<Object>();
		for (Object r : u.l("regions"))
			names.add(((Obj) r).s("name"));
		copy.put("regions", names);
		return copy;
	}

	/** 最近一次图片验证码 */
	public synchronized String getLastCaptcha() {
		return mLastCaptcha;
	}

	/** 预注册记录，每条为“用户名,手机号,城市Key” */
	public synchronized List<String> getRegistrations() {
		return new ArrayList<String>(mRegistrations);
	}

	/** 让所有登录失效，之后的调用得到登录超时 */
	public synchronized void expireSessions() {
		mSessions.clear();
		mImeiUsers.clear();
	}

	// ---------------------------------------------------------------- 数据

	private void load() throws IOException {
		try (InputStream in = TrackingServer.class.getResourceAsStream("server-data.json")) {
			if (in == null)
				throw new IOException("找不到数据文件 server-data.json");
			mData = (Obj) new JsonReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
		}
		for (Object o : mData.l("users")) {
			Obj u = (Obj) o;
			List<Object> regions = new ArrayList<Object>();
			for (Object r : u.containsKey("regions") ? u.l("regions") : new ArrayList<Object>())
				regions.add(new Obj().with("name", ((Obj) r).s("name")).with("dot", ((Obj) r).s("dot")));
			mUsers.put(u.s("userId"), u.with("regions", regions));
		}
		for (Object o : mData.l("districts"))
			mDistricts.put(((Obj) o).s("key"), (Obj) o);
		for (Object o : mData.l("cars")) {
			Obj c = (Obj) o;
			mCars.put(c.s("id"), c);
			// 由相邻点算出每个轨迹点的时间、速度、方向和里程
			List<Object> track = new ArrayList<Object>();
			List<Object> rows = c.l("track");
			// km sums the track's length; afterwards each point's mileage is counted back from the
			// car's total so the last point carries it: total 1000 km, track 12.3 km, a point at 5
			// km gets round(992.7) = 993.
			double km = 0, direct = 0;
			for (int i = 0; i < rows.size(); i++) {
				List<?> row = (List<?>) rows.get(i);
				Obj p = new Obj().with("time", mStartTime + (long) (num(row.get(0)) * 60000))
						.with("lon", num(row.get(1))).with("lat", num(row.get(2)));
				double speed = 0;
				if (i > 0) {
					Obj q = (Obj) track.get(i - 1);
					double d = distance(q.d("lon"), q.d("lat"), p.d("lon"), p.d("lat"));
					double hours = (p.d("time") - q.d("time")) / 3600000.0;
					if (d > 0) {
						km += d;
						// Speed is km/h to one decimal: 1.2 km in 2 minutes gives 1.2 / 0.0333 =
						// 36.0; a point that did not move keeps speed 0 and the previous heading.
						speed = Math.round(d / hours * 10) / 10.0;
						direct = bearing(q.d("lon"), q.d("lat"), p.d("lon"), p.d("lat"));
					}
				}
				track.add(p.with("speed", speed).with("direct", (int) direct).with("km", km));
			}
			// 轨迹终点的里程就是车辆当前里程
			for (Object p : track)
				((Obj) p).with("mileage", Math.round(c.d("mileage") - km + ((Obj) p).d("km")));
			c.put("track", track);
		}
		Obj v = mData.o("version");
		mApk = new byte[v.i("apkSize")];
		// Seeding with the size yields the same bytes on every start for a given apkSize.
		new Random(mApk.length).nextBytes(mApk);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Obj version = mData.o("version");
			if (path.equals(BASE + "Service.ashx")) {
				Charset cs = StandardCharsets.UTF_8;
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				// A header ending in "; charset=GBK" gives GBK; without a charset, form fields
				// decode as UTF-8.
				if (type != null && type.toLowerCase(Locale.ROOT).contains("charset="))
					cs = Charset.forName(type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim());
				Map<String, String> p = new LinkedHashMap<String, String>();
				parseForm(ex.getRequestURI().getRawQuery(), p, cs);
				parseForm(new String(ex.getRequestBody().readAllBytes(), cs), p, cs);
				log(ex.getRequestMethod() + " Service.ashx " + p);
				Obj r;
				// Exchanges run on pool threads; requests touch the state only while holding this
				// object's lock, which the public getters also take, and due orders are settled
				// before each call.
				synchronized (this) {
					settle();
					r = form(nz(p.get("method")), p);
				}
				if (r == null)
					sendJson(ex, 404, fail(ok(), "未知的方法：" + p.get("method")));
				else
					sendJson(ex, 200, r);
			} else if (path.startsWith(BASE + "Service.svc/json/")) {
				List<String> seg = new ArrayList<String>();
				// URLDecoder follows form encoding, where + means a space; in a path + is literal,
				// so it is escaped first and survives decoding.
				for (String s : path.substring((BASE + "Service.svc/json/").length()).split("/", -1))
					seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
				log("GET Service.svc " + seg);
				Obj r;
				synchronized (this) {
					settle();
					r = svc(seg);
				}
				if (r == null)
					sendJson(ex, 404, fail(ok(), "未知的接口：" + seg.get(0)));
				else
					sendJson(ex, 200, r);
			} else if (path.equals(BASE + "apk/Version.xml")) {
				log("GET " + path);
				String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
						+ "\t<versionCode>" + version.i("versionCode") + "</versionCode>\n"
						+ "\t<versionName>" + version.s("versionName") + "</versionName>\n"
						+ "\t<minVersionCode>" + version.i("minVersionCode") + "</minVersionCode>\n"
						+ "\t<apk>" + version.s("apk") + "</apk>\n</update>\n";
				send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), false);
			} else if (path.equals(BASE + "apk/" + version.s("apk"))) {
				log("GET " + path + "（" + mApk.length + " 字节）");
				send(ex, 200, "application/vnd.android.package-archive", mApk, false);
			} else {
				log("未找到：" + path);
				send(ex, 404, "text/plain; charset=utf-8", "未找到".getBytes(StandardCharsets.UTF_8), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendJson(ex, 500, fail(ok(), "服务器内部错误：" + e));
		} finally {
			ex.close();
		}
	}

	private static void parseForm(String s, Map<String, String> p, Charset cs) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
	}

	private void sendJson(HttpExchange ex, int code, Obj r) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json(r).getBytes(StandardCharsets.UTF_8), true);
	}

	private void send(HttpExchange ex, int code, String type, byte[] body, boolean gzip) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (gzip && accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream g = new GZIPOutputStream(z)) {
				g.write(body);
			}
			body = z.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void log(String msg) {
		System.out.println("[跟踪服务器] " + msg);
	}

	// ---------------------------------------------------------------- 表单调用（Service.ashx）

	private Obj form(String method, Map<String, String> p) throws IOException {
		Obj r = ok();
		// 不需登录的调用
		switch (method) {
		case "CheckAuthority":
			return login(p.get("userId"), p.get("userPwd"), p.get("imei"));
		case "GetVerifyImgCode": {
			mLastCaptcha = digits(4);
			log("[验证码图片] " + mLastCaptcha);
			return r.with("ImgBase64", Base64.getEncoder().encodeToString(captcha(mLastCaptcha)));
		}
		case "SendVerifySMS": {
			// 图片验证码核对一次即作废
			String captcha = mLastCaptcha;
			mLastCaptcha = null;
			if (captcha == null || !captcha.equalsIgnoreCase(nz(p.get("verifyImgCode"))))
				return fail(r, "请按图输入正确验证码");
			Obj u = mUsers.get(nz(p.get("tel")));
			if (u == null)
				return fail(r, "该手机号尚未注册");
			String code = digits(6);
			u.with("sms", code).with("smsTime", System.currentTimeMillis());
			log("[短信] 发往 " + u.s("userId") + "：您的验证码为 " + code + "，5分钟内有效。");
			return r;
		}
		case "AlterUserPwd": {
			Obj u = mUsers.get(nz(p.get("userid")));
			if (u == null)
				return fail(r, "该手机号尚未注册");
			if (!u.s("sms").equals(p.get("verifyCode")) || System.currentTimeMillis() - u.d("smsTime") > SMS_VALID)
				return fail(r, "短信验证码错误或已过期");
			if (nz(p.get("newPwd")).length() < 6)
				return fail(r, "新密码至少需要6位");
			u.with("password", p.get("newPwd")).remove("sms");
			log("用户 " + u.s("userId") + " 已重设密码");
			return r;
		}
		case "GetRegionList": {
			List<Object> list = new ArrayList<Object>();
			for (Obj d : mDistricts.values())
				if (d.s("parent").equals(nz(p.get("key"))))
					list.add(new Obj().with("RegionName", d.s("name")).with("Key", d.s("key")));
			return r.with("RegionList", list);
		}
		case "UserOrderRegister": {
			String name = nz(p.get("userName")).trim(), tel = nz(p.get("tel")).trim();
			Obj city = mDistricts.get(nz(p.get("city")));
			if (name.isEmpty())
				return fail(r, "请输入用户名");
			if (!tel.matches("1\\d{10}"))
				return fail(r, "手机号码格式不正确");
			if (city == null || !city.containsKey("lon"))
				return fail(r, "请选择正确的城市");
			if (mUsers.containsKey(tel))
				return fail(r, "该手机号已是注册用户");
			for (String reg : mRegistrations)
				if (reg.split(",")[1].equals(tel))
					return fail(r, "该手机号已预注册");
			mRegistrations.add(name + "," + tel + "," + city.s("key"));
			log("预注册：" + name + " " + tel + " " + districtName(city));
			return r;
		}
		case "GetWeatherByCityCode": {
			String code = nz(p.get("CityCode"));
			Obj city = city(code);
			// 县市代码用其所属地市（代码前7位 + 01）的天气
			if (city == null && code.length() == 9)
				city = city(code.substring(0, 7) + "01");
			if (city == null)
				return fail(r, "没有该城市的天气信息");
			return weather(r, city, false);
		}
		case "GetWeatherByCoordinate": {
			double lon = dbl(p.get("lon")), lat = dbl(p.get("lat"));
			if (Double.isNaN(lon) || Double.isNaN(lat))
				return fail(r, "坐标无效");
			Obj city = null;
			for (Object o : mData.l("cities"))
				if (city == null || distance(lon, lat, ((Obj) o).d("lon"), ((Obj) o).d("lat"))
						< distance(lon, lat, city.d("lon"), city.d("lat")))
					city = (Obj) o;
			return weather(r, city, city.s("code").equals(p.get("lastCityCode")));
		}
		case "CheckVersion":
			log("客户端版本 " + p.get("version") + "（原版本 " + p.get("oldVersion") + "），设备 " + p.get("deviceToken"));
			return r;
		}

		// 以下需要登录
		Obj u = user(p.get("userId"));
		if (u == null)
			return fail(r, LOGIN_TIMEOUT);
		List<Object> regions = u.l("regions");
		switch (method) {
		case "GetAllCarCurrentPostInfoByUserId": {
			List<Object> results = new ArrayList<Object>();
			List<String> offline = new ArrayList<String>();
			for (Obj c : mCars.values())
				if (c.s("user").equals(u.s("userId"))) {
					results.add(carInfo(new Obj().with("isSuccess", true), c));
					if (!c.b("online"))
						offline.add(c.s("num"));
				}
			r.with("Results", results).with("OfflineCarNums", offline).with("OfflineMsg", "");
			if (!offline.isEmpty())
				r.with("OfflineMsg", String.format(mData.s("offlineMsgFormat"), offline.size(), String.join("、", offline)));
			return r;
		}
		case "GetCustomRegionList": {
			List<Object> list = new ArrayList<Object>();
			for (Object o : regions)
				list.add(new Obj().with("RegionName", ((Obj) o).s("name")).with("RegionDot", ((Obj) o).s("dot")));
			return r.with("CustomRegions", list);
		}
		case "SetCustomRegion": {
			String name = nz(p.get("regionName")).trim();
			if (name.isEmpty())
				return fail(r, "请输入区域名称");
			if (region(u, name) != null)
				return fail(r, "区域名称已存在");
			StringBuilder dot = new StringBuilder();
			int count = 0;
			for (String node : nz(p.get("regionStr")).split("\\*")) {
				String[] xy = node.split("\\\\");
				if (xy.length < 2 || Double.isNaN(dbl(xy[0])) || Double.isNaN(dbl(xy[1])))
					continue;
				// Nodes are split on * and each on a backslash into lon and lat; bad nodes are
				// dropped and kept ones are rewritten with six decimals and a trailing *, so
				// "119.1\26" becomes "119.100000\26.000000*".
				dot.append(String.format(Locale.ROOT, "%f\\%f*", dbl(xy[0]), dbl(xy[1])));
				count++;
			}
			if (count < 3)
				return fail(r, "区域至少需要三个顶点");
			regions.add(new Obj().with("name", name).with("dot", dot.toString()));
			log("用户 " + u.s("userId") + " 新增自定义区域 " + name + "：" + dot);
			return r;
		}
		case "DeleteCustomRegion": {
			Obj region = region(u, nz(p.get("regionName")));
			if (region == null)
				return fail(r, "区域不存在");
			for (Obj c : mCars.values())
				if (c.s("user").equals(u.s("userId")) && region.s("name").equals(c.s("customAlarm")))
					return fail(r, "车辆" + c.s("num") + "正在使用该区域报警，请先取消");
			regions.remove(region);
			return r;
		}
		}

		// 以下针对用户的某辆车
		if (!CAR_CALLS.contains(method))
			return null;
		Obj c = mCars.get(nz(p.get("carId")));
		if (c == null || !c.s("user").equals(u.s("userId")))
			return fail(r, "车辆不存在");
		boolean pwdOk = c.s("carPwd").equals(p.get("carPwd"));
		String regionName = nz(p.get("regionName"));
		int regionType = "0".equals(p.get("regionType")) ? 0 : "1".equals(p.get("regionType")) ? 1 : -1;
		switch (method) {
		case "AlterCarInfo": {
			String carNum = nz(p.get("carNum")).trim();
			if (carNum.isEmpty())
				return fail(r, "车牌号不能为空");
			for (Obj other : mCars.values())
				if (other != c && other.s("num").equals(carNum))
					return fail(r, "车牌号已存在");
			c.with("num", carNum).with("owner", nz(p.get("ownerName")).trim());
			return r;
		}
		case "AlterCarPwd":
			if (!c.s("carPwd").equals(p.get("oldpwd")))
				return fail(r, "原密码错误");
			if (nz(p.get("newpwd")).isEmpty())
				return fail(r, "新密码不能为空");
			c.with("carPwd", p.get("newpwd"));
			return r;
		case "GetTerminalConfigResult":
			return r.with("Vibl", c.i("vibl")).with("Vibchk", c.s("vibchk"));
		case "SetVibl": {
			int vibl = (int) dbl(p.get("param"));
			if (!nz(p.get("param")).matches("\\d+"))
				return fail(r, "灵敏度参数无效");
			return order(r, c, "SetVibl " + vibl, "设置成功", () -> c.with("vibl", vibl));
		}
		case "SetVibchk": {
			String rule = nz(p.get("param"));
			if (!rule.matches("10:([1-9]|10)"))
				return fail(r, "报警规则参数无效");
			return order(r, c, "SetVibchk " + rule, "设置成功", () -> c.with("vibchk", rule));
		}
		case "SendCheckBattery":
			return order(r, c, "SendCheckBattery", "终端电量，" + c.i("battery") + "%", null);
		case "ReceiveSetVibl":
		case "ReceiveSetVibchk":
		case "ReceiveCheckBattery":
		case "CheckCmdStatus": {
			Obj o = mOrders.get((int) dbl(p.get("orderId")));
			// Receive* 只应答同类指令（ReceiveSetVibl → SetVibl，ReceiveCheckBattery → SendCheckBattery）
			if (o == null || !o.s("car").equals(c.s("id"))
					|| (method.startsWith("Receive") && !o.s("kind").contains(method.substring("Receive".length()))))
				return fail(r, "指令不存在");
			return r.with("IsOver", o.b("over")).with("IsCallBack", o.b("callBack"))
					.with("Result", o.b("over") ? o.s("result") : "等待终端响应");
		}
		case "SetCustomRegionAlarm": {
			if (!pwdOk)
				return fail(r, "车辆密码错误");
			Obj region = region(u, regionName);
			if (region == null)
				return fail(r, "区域不存在");
			if (regionType < 0)
				return fail(r, "报警类型无效");
			return order(r, c, "SetCustomRegionAlarm " + regionName, "设置成功",
					() -> c.with("customAlarm", regionName).with("customAlarmType", regionType));
		}
		case "CancelCustomRegionAlarm":
			if (!pwdOk)
				return fail(r, "车辆密码错误");
			if (!regionName.equals(c.s("customAlarm")))
				return fail(r, "该车辆未设置此区域报警");
			return order(r, c, "CancelCustomRegionAlarm " + regionName, "取消成功",
					() -> {
						c.remove("customAlarm");
						c.remove("customAlarmType");
					});
		case "SetCityRegionAlarm": {
			if (!pwdOk)
				return fail(r, "车辆密码错误");
			Obj district = mDistricts.get(nz(p.get("key")));
			if (district == null)
				return fail(r, "行政区域无效");
			if (regionType < 0)
				return fail(r, "报警类型无效");
			// Unlike custom-region alarms, a city alarm is stored at once, with no order for the
			// terminal.
			c.with("cityAlarmKey", district.s("key")).with("cityAlarm", district.s("name")).with("cityAlarmType", regionType);
			return r;
		}
		case "CancelCityRegionAlarm":
			if (!pwdOk)
				return fail(r, "车辆密码错误");
			// remove returns null when no city alarm is set; cityAlarmType stays behind but is
			// read only while cityAlarm exists.
			if (c.remove("cityAlarm") == null)
				return fail(r, "该车辆未设置行政区域报警");
			c.remove("cityAlarmKey");
			return r;
		case "CheckCarAlarmStatus":
			return r.with("HasCustomRegionAlarm", c.containsKey("customAlarm")).with("CustomRegionAlarmName", c.s("customAlarm"))
					.with("CustomRegionAlarmType", c.containsKey("customAlarm") ? c.i("customAlarmType") : -1)
					.with("HasCityRegionAlarm", c.containsKey("cityAlarm")).with("CityRegionAlarmName", c.s("cityAlarm"))
					.with("CityRegionAlarmType", c.containsKey("cityAlarm") ? c.i("cityAlarmType") : -1);
		}
		return null;
	}

	private Obj login(String userId, String userPwd, String imei) throws IOException {
		Obj r = ok().with("UserName", "");
		Obj u = mUsers.get(nz(userId));
		// The client sends the MD5 hex of the password, compared without regard to case.
		if (u == null || userPwd == null || !md5(u.s("password")).equalsIgnoreCase(userPwd))
			return fail(r, "用户名或密码错误");
		mSessions.add(u.s("userId"));
		// A later login from the same IMEI, or one with no IMEI (kept as an empty string),
		// replaces the user that path calls resolve to.
		mImeiUsers.put(imei(imei), u.s("userId"));
		return r.with("UserName", u.s("userId"));
	}

	/** 已登录的用户，未登录为 null */
	private Obj user(String userId) {
		return mSessions.contains(nz(userId)) ? mUsers.get(userId) : null;
	}

	private Obj region(Obj u, String name) {
		for (Object o : u.l("regions"))
			if (((Obj) o).s("name").equals(name))
				return (Obj) o;
		return null;
	}

	private Obj city(String code) {
		for (Object o : mData.l("cities"))
			if (((Obj) o).s("code").equals(code))
				return (Obj) o;
		return null;
	}

	private Obj weather(Obj r, Obj city, boolean sameCity) {
		r.with("IsSameCity", sameCity).with("City", city.s("name")).with("CityCode", city.s("code"))
				.with("Date", new SimpleDateFormat("yyyy年MM月dd日").format(new Date()));
		for (int i = 0; i < 4; i++) {
			List<?> day = (List<?>) city.l("days").get(i);
			r.with("Img" + (i + 1), day.get(0)).with("Weather" + (i + 1), day.get(1))
					.with("Temp" + (i + 1), day.get(2)).with("Wind" + (i + 1), day.get(3));
		}
		return r;
	}

	/** 下发终端指令；终端在线时于 TERMINAL_DELAY 后执行 action */
	private Obj order(Obj r, Obj c, String kind, String result, Runnable action) {
		int id = mNextOrderId++;
		mOrders.put(id, new Obj().with("id", id).with("car", c.s("id")).with("kind", kind).with("time", System.currentTimeMillis())
				.with("over", false).with("callBack", false).with("result", result).with("action", action));
		log("向终端 " + c.s("num") + " 下发指令 " + id + "：" + kind);
		return r.with("OrderId", id);
	}

	/** 终端应答到期的指令：在线终端执行并回复，离线终端以“终端不在线”结束 */
	private void settle() {
		for (Obj o : mOrders.values())
			if (!o.b("over") && System.currentTimeMillis() - o.d("time") >= TERMINAL_DELAY) {
				Obj c = mCars.get(o.s("car"));
				o.with("over", true).with("callBack", c.b("online"));
				if (c.b("online") && o.get("action") != null)
					((Runnable) o.get("action")).run();
				if (!c.b("online"))
					o.with("result", "终端不在线");
				log("终端 " + c.s("num") + " 应答指令 " + o.s("id") + "（" + o.s("kind") + "）：" + o.s("result"));
			}
	}

	// ---------------------------------------------------------------- JSON 调用（Service.svc/json）

	private Obj svc(List<String> seg) throws IOException {
		Obj r = ok();
		String op = seg.get(0);
		switch (op) {
		case "CheckAuthority":
			return login(seg(seg, 1), seg(seg, 2), seg(seg, 3));
		case "GetMaxCarCountSelected":
			return r.with("MaxCarCountSelected", mData.i("maxCarCountSelected"));
		case "GetAddressByCoordinate": {
			double lon = dbl(seg(seg, 1)), lat = dbl(seg(seg, 2));
			if (Double.isNaN(lon) || Double.isNaN(lat) || (lon == 0 && lat == 0))
				return fail(r, "坐标无效");
			String address = address(lon, lat);
			return address == null ? fail(r, "该位置不在服务范围内") : r.with("Address", address);
		}
		case "GetMapFlagByUserId": {
			Obj u = user(seg(seg, 1));
			if (u == null)
				return fail(r.with("MapFlags", new ArrayList<Object>()), LOGIN_TIMEOUT);
			List<Object> flags = new ArrayList<Object>();
			for (Object o : mData.l("flags")) {
				Obj f = (Obj) o;
				if (f.s("user").equals(u.s("userId")))
					flags.add(new Obj().with("Id", f.i("id")).with("Name", f.s("name")).with("AreaName", f.s("areaName"))
							.with("TypeName", f.s("typeName")).with("PinImageId", f.i("pin"))
							.with("OffsetLongitude", f.d("lon")).with("OffsetLatitude", f.d("lat")));
			}
			return r.with("MapFlags", flags);
		}
		}

		// 以下按设备（路径最后一段为 IMEI）找出登录的用户；应用在判断成功与否之前就读的键先填上
		if (op.equals("GetAreaAndCar"))
			r.with("rootAreaName", "").with("Areas", new ArrayList<Object>()).with("Cars", new ArrayList<Object>());
		else if (op.equals("GetTrackCount"))
			r.with("MaxDistance", 0L).with("MinDistance", 0L).with("RecordCount", 0);
		else if (!op.equals("GetCarCurrentInfo") && !op.equals("GetTrackInfo"))
			return null;
		String userId = mImeiUsers.get(imei(seg.get(seg.size() - 1)));
		Obj u = userId == null ? null : user(userId);
		if (u == null)
			return fail(r, LOGIN_TIMEOUT);
		if (op.equals("GetAreaAndCar")) {
			String code = seg(seg, 1), parent = "";
			r.with("rootAreaName", u.s("rootAreaName"));
			// Code -1 asks for the user's top level, whose areas and cars have an empty parent.
			if (!code.equals("-1")) {
				Obj area = null;
				for (Object o : mData.l("areas"))
					if (((Obj) o).s("code").equals(code) && ((Obj) o).s("user").equals(userId))
						area = (Obj) o;
				if (area == null)
					return fail(r, "地区不存在");
				r.with("rootAreaName", area.s("name"));
				parent = code;
			}
			for (Object o : mData.l("areas")) {
				Obj a = (Obj) o;
				if (a.s("user").equals(userId) && a.s("parent").equals(parent))
					r.l("Areas").add(new Obj().with("AreaId", a.s("id")).with("AreaCode", a.s("code")).with("AreaName", a.s("name")));
			}
			for (Obj c : mCars.values())
				if (c.s("user").equals(userId) && c.s("area").equals(parent))
					r.l("Cars").add(new Obj().with("CarId", c.s("id")).with("CarNum", c.s("num")).with("CarType", c.s("type"))
							.with("SimNum", c.s("sim")).with("AreaCode", c.s("area")).with("IconType", c.i("icon")));
			return r;
		}

		Obj c = mCars.get(seg(seg, 1));
		if (c == null || !c.s("user").equals(userId))
			return fail(r, "车辆不存在");
		switch (op) {
		case "GetCarCurrentInfo":
			return carInfo(r, c);
		case "GetTrackCount": {
			List<Obj> points = points(c, seg(seg, 2), seg(seg, 3));
			if (points == null)
				return fail(r, "时段无效");
			if (!points.isEmpty())
				r.with("MaxDistance", points.get(points.size() - 1).get("mileage")).with("MinDistance", points.get(0).get("mileage"));
			return r.with("RecordCount", points.size());
		}
		case "GetTrackInfo": {
			// 段：车辆/地图类型/起/止/总数/页号(从1起)/每页条数/IMEI
			List<Obj> points = points(c, seg(seg, 3), seg(seg, 4));
			int page = (int) dbl(seg(seg, 6)), size = (int) dbl(seg(seg, 7));
			if (points == null)
				return fail(r, "时段无效");
			if (page < 1 || size < 1)
				return fail(r, "分页参数无效");
			List<Object> infos = new ArrayList<Object>();
			// Page 2 of size 10 covers indices 10 to 19, cut at the number of points.
			for (int i = (page - 1) * size; i < Math.min(page * size, points.size()); i++) {
				Obj p = points.get(i);
				boolean over = p.d("speed") > mData.d("speedLimit");
				infos.add(new Obj().with("CarNum", c.s("num")).with("GpsTime", time((long) p.d("time")))
						.with("Longitude", p.d("lon")).with("Latitude", p.d("lat"))
						.with("OffsetLongitude", p.d("lon")).with("OffsetLatitude", p.d("lat"))
						.with("Speed", p.d("speed")).with("Direct", p.i("direct")).with("DistanceDiff", p.get("mileage"))
						.with("IsAcc", p.d("speed") > 0).with("HasGpsSignal", true).with("IsTranSport", c.b("loaded"))
						.with("HasWarning", over).with("WarningMessages", over ? "超速报警" : "")
						.with("IconType", c.i("icon")).with("LineType", over ? 1 : 0).with("Address", nz(address(p.d("lon"), p.d("lat")))));
			}
			return r.with("TrackInfos", infos);
		}
		}
		return null;
	}

	/** 车辆位置信息（GetAllCarCurrentPostInfoByUserId 的每项，GetCarCurrentInfo 的整个应答） */
	private Obj carInfo(Obj r, Obj c) {
		Obj pos = c.o("pos");
		boolean online = c.b("online");
		// An offline car reports speed 0, no GPS signal and no ACC, whatever its stored position
		// says.
		double speed = online ? pos.d("speed") : 0;
		List<String> warnings = new ArrayList<String>();
		if (speed > mData.d("speedLimit"))
			warnings.add("超速报警");
		if (c.i("battery") < 20)
			warnings.add("终端电量低");
		return r.with("CarId", c.s("id")).with("CarNum", c.s("num")).with("SimNum", c.s("sim")).with("OwnerName", c.s("owner"))
				.with("DistanceDiff", Math.round(c.d("mileage"))).with("Address", nz(address(pos.d("lon"), pos.d("lat"))))
				.with("Direct", pos.i("direct")).with("IsAcc", online && pos.b("acc")).with("HasGpsSignal", online)
				.with("GpsTime", time(mStartTime + (long) (pos.d("min") * 60000)))
				.with("Longitude", pos.d("lon")).with("Latitude", pos.d("lat"))
				.with("OffsetLongitude", pos.d("lon")).with("OffsetLatitude", pos.d("lat"))
				.with("Speed", speed).with("IsTranSport", c.b("loaded"))
				.with("HasWarning", !warnings.isEmpty()).with("WarningMessages", String.join("，", warnings))
				.with("IconType", c.i("icon"));
	}

	/** 车辆在时段内的轨迹点；时段形如 2024-3-5$08!00!00，无效时为 null */
	private List<Obj> points(Obj c, String start, String stop) {
		long from, to;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d H:m:s");
			f.setLenient(false);
			// $ and ! stand for the space and the colons, and non-lenient parsing rejects values
			// such as month 13; any parse failure gives null.
			from = f.parse(start.replace('$', ' ').replace('!', ':')).getTime();
			to = f.parse(stop.replace('$', ' ').replace('!', ':')).getTime();
		} catch (Exception e) {
			return null;
		}
		if (to <= from)
			return null;
		List<Obj> points = new ArrayList<Obj>();
		for (Object o : c.l("track"))
			if (((Obj) o).d("time") >= from && ((Obj) o).d("time") <= to)
				points.add((Obj) o);
		return points;
	}

	/** 由最近的区县得出地址，超出 200 公里为 null */
	private String address(double lon, double lat) {
		Obj best = null;
		for (Obj d : mDistricts.values())
			if (d.containsKey("lon") && (best == null
					|| distance(lon, lat, d.d("lon"), d.d("lat")) < distance(lon, lat, best.d("lon"), best.d("lat"))))
				best = d;
		double km = distance(lon, lat, best.d("lon"), best.d("lat"));
		if (km > 200)
			return null;
		// A district 3.46 km away gives its name plus a 3.5 km note; under 1 km the note is left
		// out.
		return districtName(best) + (km < 1 ? "" : String.format(Locale.ROOT, "（距区县中心约%.1f公里）", km));
	}

	private String districtName(Obj d) {
		return d == null ? "" : districtName(mDistricts.get(d.s("parent"))) + d.s("name");
	}

	// ---------------------------------------------------------------- 工具

	private static Obj ok() {
		return new Obj().with("isSuccess", true).with("CmdError", "");
	}

	private static Obj fail(Obj r, String error) {
		return r.with("isSuccess", false).with("CmdError", error);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String seg(List<String> seg, int i) {
		return i < seg.size() ? seg.get(i) : "";
	}

	/** IMEI 缺失时应用发送空值或路径中的 "null" */
	private static String imei(String s) {
		return s == null || s.equals("null") ? "" : s;
	}

	/** 解析数字，无效为 NaN */
	private static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private static double num(Object o) {
		return ((Number) o).doubleValue();
	}

	private static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(mRandom.nextInt(10));
		return b.toString();
	}

	private static String md5(String s) throws IOException {
		try {
			// BigInteger drops leading zero digits, so %032x pads back to the full 32 hex
			// characters.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** 两点间的球面距离（公里） */
	private static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		// Haversine formula with an Earth radius of 6371 km; one degree of latitude comes to about
		// 111.2 km.
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	/** 方向角（度，正北为 0，顺时针） */
	private static double bearing(double lon1, double lat1, double lon2, double lat2) {
		double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
		// atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps due west, -90,
		// to 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** 5x7 点阵数字 */
	private static final String[] FONT = {
			"01110100011001110101110011000101110", "00100011000010000100001000010001110",
			"01110100010000100010001000100011111", "11111000100010000010000011000101110",
			"00010001100101010010111110001000010", "11111100001111000001000011000101110",
			"00110010001000011110100011000101110", "11111000010001000100010000100001000",
			"01110100011000101110100011000101110", "01110100011000101111000010001001100" };

	/** 验证码图片：浅色噪点底上的放大数字，灰度 PNG */
	private byte[] captcha(String code) throws IOException {
		int w = 90, h = 32;
		byte[] gray = new byte[w * h];
		for (int i = 0; i < gray.length; i++)
			gray[i] = (byte) (200 + mRandom.nextInt(56));
		for (int n = 0; n < code.length(); n++) {
			String bits = FONT[code.charAt(n) - '0'];
			// Each digit is 15x21 pixels after threefold scaling; the fourth starts at x 70 at
			// most and y 7 at most, so its last pixel is at x 84, y 27, inside the 90x32 image,
			// which leaves no room for a fifth digit.
			int x0 = 8 + n * 20 + mRandom.nextInt(3), y0 = 3 + mRandom.nextInt(5);
			// Font bit k sits at row k/5 and column k%5 and fills a 3x3 block: k 7 lands at rows
			// 3-5, columns 6-8 of the digit.
			for (int k = 0; k < 35; k++)
				if (bits.charAt(k) == '1')
					for (int dy = 0; dy < 3; dy++)
						for (int dx = 0; dx < 3; dx++)
							gray[(y0 + k / 5 * 3 + dy) * w + x0 + k % 5 * 3 + dx] = (byte) mRandom.nextInt(90);
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			raw.write(gray, y * w, w);
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 0, 0, 0, 0 }).array());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		CRC32 crc = new CRC32();
		// The PNG chunk CRC covers the type and data but not the length.
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- 小型 JSON 读写

	/** JSON 对象；整数读成 Integer，其余数字读成 Double */
	static class Obj extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		Obj with(String k, Object v) {
			put(k, v);
			return this;
		}

		String s(String k) {
			Object v = get(k);
			return v == null ? "" : v.toString();
		}

		/**
		 * A missing key makes d and i throw NullPointerException, while s gives an empty string
		 * and b false.
		 */
		double d(String k) {
			return ((Number) get(k)).doubleValue();
		}

		int i(String k) {
			return (int) d(k);
		}

		boolean b(String k) {
			return Boolean.TRUE.equals(get(k));
		}

		Obj o(String k) {
			return (Obj) get(k);
		}

		@SuppressWarnings("unchecked")
		List<Object> l(String k) {
			return (List<Object>) get(k);
		}
	}

	private static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (b.charAt(b.length() - 1) != '{')
					b.append(',');
				write(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (Object v : (List<?>) o) {
				if (b.charAt(b.length() - 1) != '[')
					b.append(',');
				write(b, v);
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else {
			b.append(o);
		}
	}

	private static class JsonReader {
		private final String mText;
		private int mPos;

		JsonReader(String text) {
			mText = text;
		}

		Object value() {
			skip();
			char c = mText.charAt(mPos);
			if (c == '{' || c == '[') {
				mPos++;
				Obj obj = new Obj();
				List<Object> list = new ArrayList<Object>();
				skip();
				if (mText.charAt(mPos) == (c == '{' ? '}' : ']')) {
					mPos++;
				} else {
					// Each pass consumes the separator after a value; a ',' continues, and
					// anything else, normally the closing bracket, ends the container.
					do {
						if (c == '{') {
							String k = (String) value();
							skip();
							mPos++; // ':'
							obj.put(k, value());
						} else {
							list.add(value());
						}
						skip();
					} while (mText.charAt(mPos++) == ',');
				}
				return c == '{' ? obj : list;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				mPos++;
				while ((c = mText.charAt(mPos++)) != '"') {
					if (c == '\\') {
						// Escapes other than n, t and u keep the following character, so \" and \\
						// decode as in JSON, but \r, \b and \f give the letters r, b and f instead
						// of control characters.
						c = mText.charAt(mPos++);
						if (c == 'n')
							c = '\n';
						else if (c == 't')
							c = '\t';
						else if (c == 'u') {
							c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
							mPos += 4;
						}
					}
					b.append(c);
				}
				return b.toString();
			}
			for (Object word : new Object[] { true, false, null })
				if (mText.startsWith(String.valueOf(word), mPos)) {
					mPos += String.valueOf(word).length();
					return word;
				}
			int start = mPos;
			while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
				mPos++;
			String number = mText.substring(start, mPos);
			// Up to nine digits always fit an int; "1234567890" (ten digits) becomes a Double.
			return number.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(number) : (Object) Double.valueOf(number);
		}

		private void skip() {
			while (Character.isWhitespace(mText.charAt(mPos)))
				mPos++;
		}
	}
}
