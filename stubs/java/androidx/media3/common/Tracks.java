// Stand-in for the androidx.media3 library: the track groups the current media offers.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = Collections.unmodifiableList(groups); }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup group;

        public Group(TrackGroup group) {
            this.group = group;
            length = group.length;
        }

        public int getType() { return group.type; }

        /** The stand-in decodes nothing, so every track a playlist lists counts as supported. */
        public boolean isTrackSupported(int trackIndex) { return trackIndex >= 0 && trackIndex < length; }

        public Format getTrackFormat(int trackIndex) { return group.getFormat(trackIndex); }

        public TrackGroup getMediaTrackGroup() { return group; }
    }
}
