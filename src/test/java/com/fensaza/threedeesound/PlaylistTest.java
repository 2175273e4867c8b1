/*
 * Checks how Playlist.PlaylistBuilder expands a playlist entry in place: each test builds a
 * two-entry list through expand, a plain asset followed by the entry under test, and asserts on
 * what build returns.
 */
package com.fensaza.threedeesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The expansion rules that the managers' EXPAND rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The four arrays run in parallel by index: uris, titles, descriptions and types, and only the
     * second entry varies.
     */
    private static Playlist expand(final String file, final String type) {
        return new Playlist.PlaylistBuilder("id", "name")
            .addTracks(new String[]{"a.wav", file}, new String[]{"A", "B"}, new String[]{"", "listed"}, new String[]{"asset", type})
            .build();
    }

    @Test
    public void aPlaylistEntryIsReplacedByItsTracksAndLiveEntriesAreStreams() throws Exception {
        final File m3u = folder.newFile("list.m3u");
        Files.write(m3u.toPath(), ("#EXTM3U\n#EXTINF:-1,Radio\nhttp://host/live\n\n#EXTINF:12,Song\nhttp://host/song.wav\n")
            .getBytes(StandardCharsets.UTF_8));

        // The type is left empty, yet three items are expected: the asset, then the two M3U
        // entries in place of the list, with the blank line adding none.
        final Playlist p = expand(m3u.toURI().toString(), "");
        assertEquals(3, p.size());
        assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).type);
        assertEquals("Radio", p.getItem(1).title);
        // The entry whose EXTINF duration is -1 comes out as STREAM and keeps the listed
        // description, while the one with 12 comes out as FILE.
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(1).type);
        assertEquals("listed", p.getItem(1).description);
        assertEquals("http://host/song.wav", p.getItem(2).uri);
        assertEquals(AudioItem.TrackType.FILE, p.getItem(2).type);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedFailsTheExpansion() {
        // Here build returns null instead of a list without the entry.
        assertNull(expand(new File(folder.getRoot(), "absent.m3u").toURI().toString(), "playlist"));
    }
}
