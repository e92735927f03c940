/*
 * Discovers devices on the local network and returns one text line per device. discoverHosts first
 * starts an SSDP task and probes addresses so that the kernel's neighbour tables fill. It then
 * reads those tables through shell commands, derives an IPv6 link-local address from each MAC and
 * reverse-resolves each IP. Scan state is shared through UnixApp.scanTask, and progress text is
 * written to UnixApp.statusFile. The helper methods return an empty string when their lookup
 * fails.
 */
package net.calmelor.android.unix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import jcifs.netbios.NbtAddress;

/**
 * NetworkScanner utility class
 */
public class NetworkScanner
{
    public NetworkScanner() {
    }

    public String getLocalSubnet()
    {



        List<NetworkInterface> interfaces = null;

        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress addr : addrs) {
                if ( ! addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress().toLowerCase();
                    if ( ! sAddr.contains(":") && sAddr.contains(".")) {
                        String[] split = sAddr.split("\\.");
                        return split[0]+"."+split[1]+"."+split[2];
                    }
                }
            }
        }

        return "";
    }

    /**
     * Converts MAC to Linklocal
     */
    String macToLinkLocal(String mac) {
        String result = "";
        try {
            String[] macAddressParts = mac.split(":");
            // convert hex string to byte values
            Integer hex = Integer.parseInt(macAddressParts[0], 16);

            String binary = Integer.toString(hex,2);

            // Integer.toString drops leading zeros, so the string is padded to eight digits to
            // keep the substring indexes aligned: 0x02 gives "10", which becomes "00000010".
            while (binary.length() < 8) {
                binary  = "0" +binary;
            }


            String highBits = binary.substring(0,6);
            String bit7 = binary.substring(6,7);
            String bit8 = binary.substring(7,8);

            // Inverts the universal/local bit, the second-lowest bit of the first byte, as the
            // modified EUI-64 form requires.
            if (bit7.equals("1")) {
                bit7 = "0";
            } else {
                bit7 = "1";
            }
            String binStr = highBits+bit7+bit8;
            // For "00:11:22:33:44:55", 00000000 becomes 00000010, which is written as "2". The
            // result is then "fe80::211:22ff:fe33:4455".
            String firstOctet = Integer.toString(Integer.parseInt(binStr,2),16);

            // ff:fe is inserted between the third and fourth MAC bytes. Every part except the
            // first is copied in its original letter case.
            result =
                        "fe80::"
                    +   firstOctet+macAddressParts[1]+":"
                    +   macAddressParts[2]+"ff:fe"
                    +   macAddressParts[3]+":"
                    +   macAddressParts[4]+macAddressParts[5];
        } catch (Exception e){
            // A MAC with fewer than six parts, or a first part that is not hex, ends up here and
            // yields "".
            Log.e("Mac2IPv6",e.toString());
        }
        return result;
    }

    /**
     * Array form execs without tokenizing, so "sh -c" pipelines work. stderr is merged into stdout,
     * so neither pipe can fill while the other is read, and the exit code is never checked.
     */
    String runCommandOutput(String[] command) {
        String output = "";
        try{
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream stdin = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(stdin);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            // Each line is rejoined with a trailing "\n". An IOException returns whatever was read
            // before it.
            while ((line = br.readLine()) != null) {
                output += line + "\n";
            }
            // The merged stream is at its end: release the process and its pipes.
            process.destroy();

        } catch (IOException e) {
        }
        return output;
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and uses no shell, so pipes and quotes
     * are passed on literally.
     */
    String runCommand(String command) {
        String output = "";
        try{
            Process process = Runtime.getRuntime().exec(command);
            InputStream stderr = process.getErrorStream();
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                output += line + "\n";
            }

            // stdout is read only after stderr has ended, so any error text comes first in the
            // result. An IOException returns the partial output.
            InputStream stdin = process.getInputStream();
            InputStreamReader isr2 = new InputStreamReader(stdin);
            BufferedReader br2 = new BufferedReader(isr2);
            line = null;
            while ((line = br2.readLine()) != null) {
                output += line + "\n";
            }
            // Both streams are at their end: release the process and its pipes.
            process.destroy();

        } catch (IOException e) {
        }
        return output;
    }

    /**
     * get Netbios name
     */
    String getNetbiosName(String host){

        String result = "";

        Socket testSock = new Socket();
        try {
            // A TCP connect to port 139 with a 10 ms timeout gates the NetBIOS query. A host that
            // does not accept within that time returns "" and gets no name lookup.
            testSock.connect(new InetSocketAddress(host, 139), 10);
            try {
                NbtAddress[] addresses = NbtAddress.getAllByAddress(host);
                String nbName = null;
                // Only the first returned name is used, and an empty name also leaves the result
                // as "".
                if (addresses[0] !=null) {
                    nbName = addresses[0].getHostName();
                }
                if (nbName != null && !nbName.equals("")){
                    result = nbName;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            testSock.close();
        } catch (IOException ex) {
        }
        return result;
    }


    String lookupVendor(String mac){

        // Colons and spaces are stripped. Each asset line is "<prefix> <vendor>", and the first
        // prefix that the uppercased MAC starts with wins.
        mac = mac.replace(":","").replace(" ","");

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(UnixApp.appContext.getAssets().open("android-oui.txt")));

            // read the OUI table line by line until a prefix matches
            String mLine = null;
            String upperMac = mac.toUpperCase();

            while ((mLine = reader.readLine()) != null) {

                // Lines without a space carry no vendor and are skipped. The split limit of 2
                // keeps any spaces inside the vendor name.
                if (!mLine.contains(" ")) continue;
                String[] line = mLine.split(" ",2);
                try {
                    // startsWith is case-sensitive, so a prefix matches only if the file stores it
                    // in uppercase without separators. For example, "00:1a:2b:33:44:55" becomes
                    // "001A2B334455", which matches a line that starts with "001A2B ".
                    if (upperMac.startsWith(line[0]) && ! line[1].equals("")) {
                        return line[1];
                    }
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // Reached when no line matches or the asset cannot be read.
        return "";
    }

    String resolveHostname(String ip) {

        String result = "";

        try {
            // lookup hostName using default system resolver
            InetAddress inetAddress = InetAddress.getByName(ip);
            // getCanonicalHostName does a reverse lookup and falls back to the address text when
            // no name is found. The empty result comes only from an UnknownHostException.
            result = inetAddress.getCanonicalHostName() ;

        } catch (UnknownHostException ex) {

        }
        return result;
    }



    public String discoverHosts(String input)
    {

        // Only one scan can run at a time: if scanTask is already set, the call fails before any
        // probing starts.
        if (UnixApp.scanTask != null) {
            return "__FAILED";
        }

        String result = "";

        final ConnectivityManager connectivityManager = (ConnectivityManager) UnixApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Without a connected Wi-Fi network nothing is probed, and the scan task is not started.
        if (!wifiInfo.isConnected()) {
            return "__FAILED";
        }
        // scanTask is set before the probing begins, so any call made while this one runs fails at
        // the first check.
        UnixApp.scanTask = new SsdpDiscoveryTask();
        UnixApp.scanTask.execute();

        List<NetworkInterface> interfaces = null;

        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        UnixApp.statusFile.setValue("core", "console", "Fetching Interfaces ...");
        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress addr : addrs) {
                if ( ! addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress().toLowerCase();
                    boolean isIPv6 = sAddr.contains(":");
                    if (isIPv6) {
                        // Pings the all-nodes link-local multicast group on this interface so that
                        // IPv6 neighbours answer and show up in the ip neigh output.
                        runCommand("ping6 -c1 FF02::1%"+intf.getName());
                    } else if (sAddr.contains(".")) {

                        // The input "massive" selects the /16 sweep, and any other value selects
                        // the /24 sweep.
                        boolean fullScan = input.equals("massive");

                        if (fullScan) {
                            // scan every IP address from 0.. 255
                            final String[] s = sAddr.split("\\.");
                            String preIpTemplate = s[0]+"."+s[1]+".";
                            // Sweeps all 65,536 addresses from s0.s1.0.0 to s0.s1.255.255. Each
                            // connect goes to port 1 with a 1 ms timeout, and any exception is
                            // ignored. What is read afterwards is the kernel's neighbour table,
                            // not the socket result.
                            for (int i = 0; i <= 255; i++)
                            {
                                for (int j = 0; j <= 255 ; j++) {
                                    try {
                                        // The status is updated before every probe, so the console
                                        // shows the address currently being tried.
                                        UnixApp.statusFile.setValue("core", "console", "Probe: "+s[0]+"."+s[1]+"."+Integer.toString(i)+"."+Integer.toString(j));
                                        Socket testSock = new Socket();
                                        testSock.connect(new InetSocketAddress(preIpTemplate+Integer.toString(i)+"."+Integer.toString(j), 1), 1);
                                        testSock.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {

                            // scan every address of the current /24 subnet
                            final String[] s = sAddr.split("\\.");
                            String ipTemplate = s[0]+"."+s[1]+"."+s[2]+".";
                            // Covers the 256 addresses .0 to .255 that share the first three
                            // octets of this interface's address.
                            for (int i = 0; i <= 255; i++)
                            {
                                try {
                                    UnixApp.statusFile.setValue("core", "console", "Probe: " + s[0] + "." + s[1] + "." + s[2] + "." + Integer.toString(i));
                                    Socket testSock = new Socket();
                                    String dst = ipTemplate + Integer.toString(i);
                                    testSock.connect(new InetSocketAddress(dst, 1), 1);
                                    testSock.close();
                                } catch (Exception e) {
                                }
                            }
                        }

                    }
                }
            }
        }


        // scan linklocal addresses
        UnixApp.statusFile.setValue("core", "console", "IPv6 Discovery ...");
        // The lines look like "<ip> dev <iface> lladdr <mac> <state>", so parts[0] is the address
        // and parts[4] is the MAC. Lines without lladdr are removed by grep, and all-zero MACs are
        // skipped below.
        String ipv6Results = runCommandOutput(new String[]{ "sh", "-c", "ip neigh | grep lladdr" });
        String [] lines = ipv6Results.split("\n");
        result = "";
        for (int i=0; i < lines.length; i++) {
            String [] parts = lines[i].split(" ");
            if (parts.length >= 5) {
                if (parts[4] != null && parts[4].contains(":") && !parts[4].contains("00:00:00:00:00:00")) {
                    if (result.length()>0){
                        result += "\n";
                    }
                    // Each entry has the form "mac|link-local|ip|hostname", with entries separated
                    // by "\n".
                    result += parts[4] + "|" + macToLinkLocal(parts[4]) + "|" + parts[0]+"|"+resolveHostname(parts[0]);
                }
            }
        }

        // parse arpcache
        UnixApp.statusFile.setValue("core", "console", "Sorting Results ...");
        try {
            // wait a bit longer before parsing /proc/net/arp
            if(input.equals("massive")) {
                // The pause is 2 s after a /16 sweep and 0.5 s after a /24 sweep.
                Thread.sleep(2000);
            } else {
                Thread.sleep(500);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        String ipv4Results = runCommandOutput(new String[]{ "sh", "-c", "cat /proc/net/arp | grep -v 00:00:00:00:00:00" });
        // turn tabs into spaces, then collapse runs of spaces
        String whitespace = "\t";
        // Tabs are replaced first, then runs of spaces are halved until none remain. For example,
        // three spaces become two on one pass and one on the next.
        while (true)
        {
            ipv4Results = ipv4Results.replaceAll(whitespace, " ");
            if (!ipv4Results.contains("  ")) {
                break;
            }
            whitespace = "  ";
        }
        lines = ipv4Results.split("\n");
        for (int i=0; i < lines.length; i++) {
            // The /proc/net/arp columns are IP address, HW type, Flags, HW address, Mask and
            // Device, so columns[3] is the MAC. The header line splits into "IP", "address", "HW",
            // "type" and so on, and "type" has no colon, so the header is skipped.
            String[] columns = lines[i].split(" ");
            // A MAC already listed from ip neigh is skipped by a substring check against the whole
            // result.
            if ( ! result.contains(columns[3]) && columns[3] != null && columns[3].contains(":") && !columns[3].contains("00:00:00:00:00:00")) {
                if (result.length()>0){
                    result += "\n";
                }
                result += columns[3] + "|" + macToLinkLocal(columns[3]) + "|" + columns[0]+"|"+resolveHostname(columns[0]);
            }
        }
         // When neither table yields an entry, the result is "__FAILED", the same marker the early
         // exits return.
         if (result.equals(""))
         {
            result = "__FAILED";
        }

        return result;
    }
}
