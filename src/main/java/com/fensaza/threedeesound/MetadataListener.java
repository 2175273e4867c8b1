package com.fensaza.threedeesound;

final class MetadataListener implements DataLoader.ItemListener {
	final AudioItem item;
	final Audio484696 this$0;

	@Override
	public final void onInfoLoaded (ShoutcastInfo paramStreamMetadata) {
		this$0.showStreamInfo(item, paramStreamMetadata);
	}

	@Override
	public final void onResponse (String paramString, int paramInt) {
		// Only error codes -3 and -1 store the text in lastBadHtml; every other code is ignored.
		if (-3 != paramInt && -1 != paramInt) {
			return;
		}
		this$0.lastBadHtml = paramString;
	}

	MetadataListener (Audio484696 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
}
