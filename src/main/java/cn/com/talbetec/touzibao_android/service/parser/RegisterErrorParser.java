/*
 * Read-only holder for a sign-up failure. getError() exposes an inner object with one message
 * field for email and one for nickname.
 */
package cn.com.talbetec.touzibao_android.service.parser;

// 注册失败时各字段的错误
public class RegisterErrorParser {

	private Error error;

	public Error getError() {
		return error;
	}

	public class Error {

		private String email;
		private String nickname;

		public String getEmail() {
			return email;
		}

		public String getNickname() {
			return nickname;
		}
	}
}
