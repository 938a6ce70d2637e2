/*
 * Stand-in for the pjsip Java binding, whose SIP and audio stack is a native library of the device:
 * only what sip/Sip.java and sip/UserAgentCallback.java call.
 */
package org.pjsip.pjsua;

public class pjsua_media_config {
    int no_vad, has_ioqueue, enable_ice, enable_turn;
    long channel_count, clock_rate, snd_auto_close_time, ec_tail_len, ec_options, quality, audio_frame_ptime;
    pj_str turn_server;
    pj_turn_tp_type turn_conn_type;

    public void setNo_vad(int v) { no_vad = v; }
    public void setChannel_count(long v) { channel_count = v; }
    public void setClock_rate(long v) { clock_rate = v; }
    public void setSnd_auto_close_time(long v) { snd_auto_close_time = v; }
    public void setEc_tail_len(long v) { ec_tail_len = v; }
    public void setEc_options(long v) { ec_options = v; }
    public void setQuality(long v) { quality = v; }
    public void setAudio_frame_ptime(long v) { audio_frame_ptime = v; }
    public void setHas_ioqueue(int v) { has_ioqueue = v; }
    public void setEnable_ice(int v) { enable_ice = v; }
    public void setEnable_turn(int v) { enable_turn = v; }
    public void setTurn_server(pj_str v) { turn_server = v; }
    public void setTurn_conn_type(pj_turn_tp_type v) { turn_conn_type = v; }
}
