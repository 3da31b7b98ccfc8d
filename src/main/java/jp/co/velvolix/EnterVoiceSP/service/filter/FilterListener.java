package jp.co.velvolix.EnterVoiceSP.service.filter;

/**
 * VoiceFilter implements this, so one filter can be the listener of another and form a chain.
 */
public interface FilterListener {
	/**
	 * {@link VoiceFilter}の出力を受け取るリスナー。
	 * 
	 * @param data フィルタが出力したデータ
	 */
	public void onFilterOutput(Object data);
}
