package jp.gartador.bacchus.fragment.point;

import android.os.Bundle;

import jp.gartador.bacchus.fragment.cartplus.CartPlusLoginFragment;

/**
 * Point Univa member login: the same mail address and password form as the Cart Plus login. The
 * activity logs in with them (GET_POINT_UNIVA_REQUEST_START) and then shows the Univa points.
 */
public class PointUnivaFragment extends CartPlusLoginFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "PointUnivaFragment";
		// Set after super.onCreate; the login button reads it only when tapped, so the Univa
		// request is sent.
		loginRequest = "GET_POINT_UNIVA_REQUEST_START";
	}
}
