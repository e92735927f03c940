/*
 * Finds devices on the connected Wi-Fi network by SSDP and reports them through two public maps,
 * with `finished` turning true once the whole run is over. doInBackground first checks that Wi-Fi
 * is connected and that some interface has a non-loopback address. If so, it holds a multicast
 * lock and sends one M-SEARCH to the IPv4 SSDP group and one to the IPv6 SSDP group from a socket
 * bound to port 1900. It collects replies for about two seconds, then fetches each advertised
 * LOCATION as an XML device description and files a readable label under the responder's IP.
 */
package net.calmelor.android.unix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SsdpDiscoveryTask extends AsyncTask {
    /**
     * Responder IP to device label; several different labels for one IP are joined with ", ".
     */
    public Map<String, String> devices = new HashMap<>();
    /**
     * Key is "responderIp#locationUrl" and value is the URL, so the same URL from two hosts makes
     * two entries and two fetches.
     */
    public Map<String, String> locations = new HashMap<>();
    /**
     * Set true at the end of every run, even when discovery is skipped, so a caller polling it
     * does not wait forever.
     */
    public boolean finished = false;
    /**
     * Taken from UnixApp.appContext when the task is constructed; it is used for the Wi-Fi service
     * lookup.
     */
    Context context = UnixApp.appContext;

    @Override
    protected Object doInBackground(Object[] params) {
        // These keep the last address of each family seen across all interfaces; they only decide
        // whether discovery runs at all.
        String local = "";
        String localv6 = "";
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try {
            ConnectivityManager cm = (ConnectivityManager)UnixApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null NetworkInfo or an interface enumeration failure throws into the empty catch
            // below, leaving both addresses empty so discovery is skipped.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo.isConnected()) {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en
                            .nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ipv = inetAddress.getHostAddress().toLowerCase();
                            boolean isIPv4 = !ipv.contains(":");
                            if (isIPv4) {
                                local = ipv;
                            } else {
                                int delim = ipv.indexOf('%'); // drop ip6 scope id suffix
                                // For example "fe80::1%wlan0" becomes "fe80::1".
                                localv6 = delim<0 ? ipv : ipv.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        if (wifi != null && (!local.equals("") || !localv6.equals(""))) {
            finished = false;
            // The time suffix gives every lock a distinct tag; holding the lock lets multicast
            // replies reach the app while Wi-Fi filters them otherwise.
            WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("SSDP_LOCK"+System.currentTimeMillis());
            multicastLock.acquire();
            DatagramSocket datagramSocket = null;
            try {
                InetAddress multicast_v6 = InetAddress.getByName("FF02::C");
                InetAddress multicast_v4 = InetAddress.getByName("239.255.255.250");
                // Binding 1900, the SSDP port, fails if another socket holds it; that IOException
                // lands in the outer catch, and the lock is still released afterwards.
                datagramSocket = new DatagramSocket(1900);
                datagramSocket.setReuseAddress(true);
                // Each receive gives up after one second, so a quiet network cannot keep the loop
                // past its window.
                datagramSocket.setSoTimeout(1000);
                // The IPv4 search asks for every service type, the IPv6 one only for root devices;
                // MX 5 lets devices wait up to five seconds, and replies after the listening
                // window are never read.
                String tmpl_v4 = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 5\r\nST: ssdp:all\r\n\r\n";
                String tmpl_v6 = "M-SEARCH * HTTP/1.1\r\nHOST: [FF02::C]:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 5\r\nST: upnp:rootdevice\r\n\r\n";
                // String.length() equals the byte count here because the request is pure ASCII.
                DatagramPacket datagramPacketV4 = new DatagramPacket(tmpl_v4.getBytes(),tmpl_v4.length(),multicast_v4,1900);
                DatagramPacket datagramPacketV6 = new DatagramPacket(tmpl_v6.getBytes(),tmpl_v6.length(),multicast_v6,1900);
                datagramSocket.send(datagramPacketV4);
                datagramSocket.send(datagramPacketV6);
                DatagramPacket packet = null;
                // Times are whole seconds, so the window is between about one and two seconds:
                // started at 100.9 s it ends once the clock reaches 102.0, plus up to one second
                // for a receive already waiting.
                long startTime = System.currentTimeMillis()/1000;
                long elapsedTime = System.currentTimeMillis()/1000;
                while ((elapsedTime-startTime)<2) {
                    elapsedTime = System.currentTimeMillis() / 1000;
                    String ipString = null;
                    try {
                        // A fresh 4096-byte packet per receive keeps the full buffer length
                        // available; longer datagrams are cut at 4096 bytes.
                        packet = new DatagramPacket(new byte[4096], 4096);
                        datagramSocket.receive(packet);
                        // A receive timeout throws SocketTimeoutException, caught here, which
                        // leaves ipString null so the iteration only rechecks the clock.
                        ipString = packet.getAddress().getHostAddress();
                    } catch (IOException e) {
                    }
                    if (ipString != null) {
                        Log.i("SSDP-PENDING", ipString);
                        String data = new String(packet.getData(), 0, packet.getLength());
                        // Only unicast search responses carry a 200 status line; the check is
                        // case-insensitive.
                        if (data.toUpperCase().contains("HTTP/1.1 200")) {
                            int curr = data.toUpperCase().indexOf("LOCATION: ");
                            if (curr > 0) {
                                curr += 10;
                                String location = data.substring(curr);
                                // The value must be followed by a carriage return and be
                                // non-empty; otherwise the reply is ignored.
                                curr = location.indexOf("\r");
                                if (curr > 0) {
                                    location = location.substring(0, curr);
                                    if (locations.get(location) == null || locations.get(location).equals("")) {
                                        locations.put(ipString + "#" + location, location);
                                    }
                                }
                            }
                        }
                    }
                }
                for (Map.Entry<String, String> entry : locations.entrySet()){
                    // The responder IP is the text before the first '#' of the key.
                    String ip = entry.getKey().split("#")[0];
                    String location = entry.getValue();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    InputStream is = null;
                    HttpURLConnection urlConnection = null;
                    Document doc = null;
                    try {
                        Log.i("SSDP", "Fetch: "+location);
                        URL url = new URL(location);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // Redirects are not followed, so the description must be served at the
                        // advertised URL.
                        urlConnection.setInstanceFollowRedirects(false);
                        // Short timeouts keep a slow or dead device from holding up the rest: 300
                        // ms to connect, one second per read.
                        urlConnection.setConnectTimeout(300);
                        urlConnection.setReadTimeout(1000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();
                        is = urlConnection.getInputStream();
                        DocumentBuilder builder = dbf.newDocumentBuilder();
                        // External entities and DTDs resolve to nothing: a description reads no other file or host.
                        builder.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                return new InputSource(new StringReader(""));
                            }
                        });
                        doc = builder.parse(is);
                        String friendlyName = "";
                        String modelDescription = "";
                        String manufacturer = "";
                        String devDescription = "";
                        // Each field is read on its own; a missing tag makes item(0) null, the
                        // resulting exception is swallowed, and the field stays "". Only the first
                        // element in document order is used.
                        try {
                            friendlyName = doc.getElementsByTagName("friendlyName").item(0).getTextContent();
                        } catch (Exception ex) {
                        }
                        try {
                            modelDescription = doc.getElementsByTagName("modelDescription").item(0).getTextContent();
                        } catch (Exception ex) {
                        }
                        try {
                            manufacturer = doc.getElementsByTagName("manufacturer").item(0).getTextContent();
                        } catch (Exception ex) {
                        }
                        // With manufacturer "Vendor" and model description "Media Renderer" the
                        // label is "Vendor Media Renderer"; with neither it falls back to the
                        // friendly name.
                        devDescription = (!manufacturer.equals("") ? manufacturer+" " : "")+
                                (!modelDescription.equals("") ? modelDescription : "");
                        if (devDescription.equals("")) {
                            devDescription = friendlyName;
                        }
                            Log.i("SSDP", ip+" -> "+devDescription);
                            String prev = devices.get(ip);
                            // A new label is appended unless already contained: "Vendor Router"
                            // then "Vendor NAS" gives "Vendor Router, Vendor NAS", while a repeat
                            // of "Vendor NAS" leaves it unchanged.
                            if (prev==null || prev.equals("") || prev.contains(devDescription)) {
                                devices.put(ip, devDescription);
                            } else {
                                devices.put(ip, prev+", "+devDescription);
                            }
                    } catch (ParserConfigurationException e) {
                        Log.e("Parser", e.toString());
                    } catch (SAXException e) {
                        Log.e("SAX", e.toString());
                    } catch (IOException e) {
                        // This device is left undescribed; the others are still fetched.
                        Log.e("SSDP", location + ": " + e.toString());
                    } finally {
                        if (urlConnection != null) {
                            // Disconnecting in finally ends the HTTP connection whether the parse
                            // succeeded or threw.
                            urlConnection.disconnect();
                        }
                    }
                }
            } catch (UnknownHostException e) {
                Log.e("Host", e.toString());
            } catch (IOException e) {
                Log.e("IOE-MAIN", e.toString());
            } catch (Exception e) {
                Log.e("IOE-MAIN", e.toString());
            } finally {
                // Port 1900 is freed on every path, so the next discovery can bind it.
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
            // Every exception inside the try is caught above, so this release runs on each path
            // that acquired the lock.
            multicastLock.release();
        }
        finished = true;
        // The AsyncTask result is unused; callers read the public fields.
        return null;
    }
}
