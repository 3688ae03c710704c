/*
 * Performs one blocking HTTP request at construction: the request runs on its own thread while the
 * constructor polls its status and gives up after about 3.5 seconds. The outcome is kept as a
 * response code, where 601 marks an SSL handshake failure, 602 any other failure and 701 the
 * polling timeout.
 */
package com.soldelia.baseradio.models;

import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleRequest {

    private String              url  = null;
    // Written by the request thread and read by the waiting one.
    private volatile int        responseCode = 0;
    private volatile SimpleRequestStatus status = null;

    public SimpleRequest(String endPoint){
        this.url = endPoint;
        this.responseCode = 0;
        this.status = SimpleRequestStatus.NULL;
        doRequest();
    }

    private void doRequest() {

        status = SimpleRequestStatus.STARTED;

        Thread threadRequest = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    HttpURLConnection urlConnection = (HttpURLConnection) (new URL(getUrl()).openConnection());
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    // Reading the response code opens the connection; connecting and reading may
                    // each take up to 3000 ms.
                    responseCode = urlConnection.getResponseCode();
                    status = SimpleRequestStatus.COMPLETED;
                    urlConnection.disconnect();
                }
                catch (Exception e)
                {
                    // Check, for example, SSL Handshake
                    if (e.toString().contains("SSLHandshakeException"))
                    {
                        // Force an SSL Handshake error
                        responseCode = 601;
                    }
                    else
                    {
                        // Force a generically error (no Internet connection? Timeout? other short of connectivity problem?)
                        responseCode = 602;
                    }
                    status = SimpleRequestStatus.COMPLETED;
                }
                finally
                {
                    status = SimpleRequestStatus.COMPLETED;
                }
            }
        });
        threadRequest.start();

        int iticks = 0;

        // Wait for an answer, ticking every half-second (500 ms), giving up after 7 ticks
        while (status == SimpleRequestStatus.STARTED)
        {
            try
            {
                // Status is checked after each 500 ms sleep, so a request finishing at 1.2 s is
                // noticed after the third sleep, at 1.5 s.
                Thread.sleep(500);
            }
            catch (Exception e) { }

            iticks++;
            // The seventh tick, at 3.5 s, records code 701 and stops waiting.
            if (iticks > 6)
            {
                responseCode = 701;
                status = SimpleRequestStatus.COMPLETED;
                try { threadRequest.stop(); } catch (Exception e) { }
                break;
            }
        }

    }

    public String getUrl() {
        return url;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public SimpleRequestStatus getStatus() {
        return status;
    }

    public boolean hasSSLError() {
        return responseCode == 601;
    }

    /**
     * Codes 601, 602 and 701 fall outside 200 to 299, so every failure path counts as not OK.
     */
    public boolean isOK()                    { return (responseCode>=200 && responseCode<300); }

}
