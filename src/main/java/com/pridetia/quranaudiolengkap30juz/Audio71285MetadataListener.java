package com.pridetia.quranaudiolengkap30juz;

final class Audio71285MetadataListener
	implements StreamInfoTask.TrackListener 
{
	
	final Audio71285
		this$0;
		
	final AudioItem
		val$a;
		
	@Override
	public final void onMetadata(TrackMetadata trackResult) {
		this$0
			.showTrackInfo
			(
				val$a,
				trackResult
			);
	}

	@Override
	public final void onError(String s, int errorKind) {
		// Only error kinds -3 and -1 record the failing URL. Every other kind is ignored.
		if (errorKind == -3 || errorKind == -1) {
			this$0
				.lastBadHtml = s;
		}
	}

	Audio71285MetadataListener(Audio71285 Audio71285, AudioItem audioitem) {
		this$0 = Audio71285;
		val$a = audioitem;
	}
}
