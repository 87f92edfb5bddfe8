package cn.zaltaren.android.bdmp3.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * 歌曲的p2p信息
 */
@XStreamAlias("p2p")
public class ASongP2p implements Serializable {
}
