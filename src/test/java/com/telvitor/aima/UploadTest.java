/*
 * Checks fault reporting against a stub web API. A fault frame from the scooter either becomes a
 * breakdown POST carrying the cause code, MAC, location and user id, or waits in the upload table
 * while there is no network. A connectivity broadcast then sends the waiting reports. A stale sign
 * costs one extra Login and a resend each time. The second test feeds single frames to
 * ReceiveMessage and records what reaches the history and upload tables. Places replaces the
 * geocoder so that the address line is fixed.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.db.dao.BrokenHistoryDao;
import com.telvitor.aima.db.dao.BrokenHistoryUploadDao;
import com.telvitor.aima.entity.BrokenHistory;
import com.telvitor.aima.entity.BrokenHistoryUpload;
import com.telvitor.aima.entity.User;
import com.telvitor.aima.utils.LoginUtils;
import com.telvitor.aima.utils.ReceiveMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.Scooter;
import stubs.WebApi;

/** Faults go to the web API with their place, or wait in the upload table until the network is back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UploadTest.Places.class)
public class UploadTest {
  /** The phone's geocoder: every place is on Test Road. */
  @Implements(Geocoder.class)
  public static class Places {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
      // Always returns the same single address, whatever the coordinates or the max argument.
      Address a = new Address(Locale.US);
      a.setAddressLine(0, "1 Test Road");
      return List.of(a);
    }
  }

  private static final String PHONE = "13800138000", MAC = "11:22:33:44:55:66";
  /**
   * The web API instance is stopped after each test, so a failing assertion does not leave it
   * running.
   */
  private WebApi api;

  @After
  public void stopApi() {
    // Only the first test starts the API, so the field is null after the second one.
    if (api != null) api.stop();
  }

  @Test
  public void faultIsPostedWithPlaceOrQueuedUntilNetworkReturns() throws Exception {
    api = WebApi.start();
    User user = new User();
    user.setUser_id(api.addUser(PHONE, "secret1"));
    user.setMobile(PHONE);
    user.setPassword("secret1");
    LoginUtils.setUser(AppHost.app(), user); // logged in earlier; the splash logs in again
    MainActivity main = AppHost.start().get();
    LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
    // A location request can only be observed if the network provider is enabled.
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Scooter scooter = new Scooter("Scooter-1", MAC, 0x12);
    AppHost.connect(main, scooter);

    api.expireSign(PHONE); // stale sign: status 2, log in again, send again
    // Code 5 is "Brake fault", whose cause is 2, as the second test also shows.
    scooter.send(FaultTipsTest.frame(0xC3, 1, 0x05));
    AppHost.waitUntil("a location request", () -> !shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(), 5000);
    Location here = new Location(LocationManager.NETWORK_PROVIDER);
    here.setLatitude(31.23);
    here.setLongitude(121.47);
    // The fix is supplied only after the app has asked for one. The report then carries these
    // coordinates and the geocoded line.
    shadowOf(lm).simulateLocation(here);
    AppHost.waitUntil("the report", () -> api.breakdowns().size() == 1, 10000);
    Map<String, String> report = api.breakdowns().get(0);
    assertEquals(List.of("2", MAC, "31.23", "121.47", "1 Test Road", "" + user.getUser_id()), List.of(report.get("cause"),
        report.get("mac"), report.get("lat"), report.get("lon"), report.get("location"), report.get("user_id")));

    network(false);
    // With the network off, this fault, cause 7, is queued and sends no request.
    scooter.send(FaultTipsTest.frame(0xC5, 0x01, 0));
    AppHost.waitUntil("the queued fault", () -> queue().size() == 1, 5000);
    assertEquals("7 " + MAC, queue().get(0).getCause() + " " + queue().get(0).getAddress());

    api.expireSign(PHONE);
    network(true);
    // The connectivity broadcast is what starts sending the queued reports.
    main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    AppHost.waitUntil("the queue sent and emptied", () -> queue().isEmpty() && api.breakdowns().size() == 2, 10000);
    // A queued report goes out without a location, so its latitude is 0.0.
    assertEquals("7 " + MAC + " 0.0", api.breakdowns().get(1).get("cause") + " " + api.breakdowns().get(1).get("mac")
        + " " + api.breakdowns().get(1).get("lat"));
    // The order of calls is: Login from the splash; then the stale-sign rejection, Login and a
    // resend for the first fault; then the same three steps for the queued fault.
    assertEquals(List.of("Login", "Breakdowns", "Login", "Breakdowns", "Breakdowns", "Login", "Breakdowns"), api.requests());
  }

  @Test
  public void faultFramesSaveTheirRecordsAndQueueTheirCauseCodes() {
    // The network is off, so every cause stays in the upload table where fault() can read it.
    network(false);
    String[] expected = {"App started|", "Anti-theft system on|8", "Battery low|8", "Charging|6", "Brake fault|2",
        "Speed sensor fault|3", "Motor fault|7", "General fault|4", "Power off|9", "Power on|", "|", "|",
        "Controller fault, delayed|5"};
    List<String> got = new ArrayList<>();
    // Code 7 is skipped. Codes 12 and 13 leave both sides of the result empty.
    for (int code : new int[] {1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14}) {
      got.add(fault(MAC, 0xC3, 1, code));
    }
    assertEquals(List.of(expected), got);
    // One frame can produce several history texts, joined with "+", and causes can repeat; cause 7
    // appears twice here.
    assertEquals("Motor stalled+Low voltage protection+Controller protection+Throttle fault+Hall sensor fault"
        + "+Brake switch fault|7,6,5,10,7,2", fault(MAC, 0xC5, 0x79, 0x20));
    assertEquals("unknown scooter: saved, not queued", "Brake fault|", fault("", 0xC3, 1, 5));
  }

  /** What voiceBroadcast saves for one operating-mode frame: history texts | queued causes. */
  private String fault(String mac, int... frame) {
    BrokenHistoryDao history = new BrokenHistoryDao(AppHost.app());
    // Both tables are cleared first, so the result reflects this frame alone.
    history.deleteAll();
    new BrokenHistoryUploadDao(AppHost.app()).deleteAll();
    new ReceiveMessage(FaultTipsTest.frame(frame), AppHost.app(), mac, null).voiceBroadcast(false, true);
    // Result format is the history texts joined by "+", then "|", then the queued causes joined by
    // ",". For example: "Brake fault|2".
    return history.queryAllData().stream().map(BrokenHistory::getmContent).collect(Collectors.joining("+"))
        + "|" + queue().stream().map(BrokenHistoryUpload::getCause).collect(Collectors.joining(","));
  }

  private static List<BrokenHistoryUpload> queue() {
    return new BrokenHistoryUploadDao(AppHost.app()).queryAllData();
  }

  private static void network(boolean on) {
    ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo.State s = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
    // Each state name also exists in DetailedState, so CONNECTED maps to CONNECTED and
    // DISCONNECTED to DISCONNECTED.
    NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(s.name()),
        ConnectivityManager.TYPE_MOBILE, 0, true, s);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    // Wi-Fi is always reported as disconnected, so mobile alone decides whether there is a
    // network.
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    // A null active network is what "no network" looks like to the app.
    shadowOf(cm).setActiveNetworkInfo(on ? mobile : null);
  }
}
