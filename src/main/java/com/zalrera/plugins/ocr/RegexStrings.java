/*
 * Holds regular-expression strings for picking e-mail addresses, web sites, phone numbers, address
 * words and field labels out of text, with English and Turkish variants. ChooseLangugae turns the
 * short code "en" or "tr" into "eng" or "tur". RegExHelper takes that result plus one of the int
 * selectors below to pick a pattern from EnglishStrings or TurkishStrings, so the two are called
 * in that order. Email and WebSite are shared by both languages.
 */
package com.zalrera.plugins.ocr;

public class RegexStrings {
	// regex type selectors for RegExHelper.getPhoneRegex
	public static final int GSM_PHONE = 0;
	public static final int OTHER_PHONE = 1;
	public static final int ADDRESS = 2;
	public static final int CUTSTRINGADRESS = 3;
	public static final int FAX_PHONE_STRINGS = 4;

	// common regex strings
	public static final String Email = "[a-zA-Z0-9_.+-ÇĞİÖŞÜçğıöüş]+@[a-zA-Z0-9-ÇĞİÖŞÜçğıöüş]+\\.[a-zA-Z0-9-.ÇĞİÖŞÜçğıöüş]+";
	/**
	 * Needs one or more literal "www" followed by at least one dot segment, then an optional path
	 * or query; a host name without a leading www does not match.
	 */
	public static final String WebSite = "(www)+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?";

	
	public static enum Language {
		en, tr
	};

	
	public static class ChooseLangugae {
		/**
		 * Shared static result: each call overwrites it, and it stays empty until the first call.
		 */
		static String choosenLang = "";

		public static String getLanguage(String language) {
			// valueOf accepts only the exact names en and tr. Any other text throws
			// IllegalArgumentException and null throws NullPointerException, so the switch below
			// always sets a value.
			Language lang = Language.valueOf(language);
			switch (lang) {
			case tr:
				choosenLang = "tur";
				break;
			case en:
				choosenLang = "eng";
				break;
			}
			return choosenLang;
		}
	}

	public static class RegExHelper {

		/**
		 * Expects the "tur" or "eng" codes returned by getLanguage, not "tr" or "en". Returns an
		 * empty string for any other language or for a type outside 0 to 4. A null language throws
		 * NullPointerException at the first equals.
		 */
		public static String getPhoneRegex(String language, int type) {
			String regexStrings = "";
			if (language.equals("tur")) {
				switch (type) {
				case GSM_PHONE:
					regexStrings = TurkishStrings.TurkishGsmPhone;
					break;
				case OTHER_PHONE:
					regexStrings = TurkishStrings.TurkishOtherPhone;
					break;
				case ADDRESS:
					regexStrings = TurkishStrings.TurkishAddress;
					break;
				case CUTSTRINGADRESS:
					regexStrings = TurkishStrings.TurkishCutStringAddress;
					break;
				case FAX_PHONE_STRINGS:
					regexStrings = TurkishStrings.TurkishFaxStrings;
					break;
				}
			} else if (language.equals("eng")) {
				switch (type) {
				case GSM_PHONE:
					regexStrings = EnglishStrings.EnglishGsmPhone;
					break;
				case OTHER_PHONE:
					regexStrings = EnglishStrings.EnglishOtherPhone;
					break;
				case ADDRESS:
					regexStrings = EnglishStrings.EnglishAddress;
					break;
				case CUTSTRINGADRESS:
					regexStrings = EnglishStrings.EnglishCutStringAddress;
					break;
				case FAX_PHONE_STRINGS:
					regexStrings = EnglishStrings.EnglishFaxStrings;
					break;
				}
			}
			return regexStrings;
		}
	}

	public static final class EnglishStrings {
		// English Strings(country informations)
		public static final String EnglishGsmPhone = "([0-9]{1,3})?[-.\\s]?[(]?([0-9]{3})?[)]?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})";
		/**
		 * Example "(555) 123-4567": the optional country digits match nothing at "(", then "(",
		 * 555, ")", a space, 123, "-" and 4567.
		 */
		public static final String EnglishOtherPhone = "([0-9]{1,3})?[-.\\s]?[(]?([0-9]{3})?[)]?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})";
		public static final String EnglishAddress = "(St\\.|ST\\.|st\\.|BLVD\\.|Blvd\\.|blvd\\.|Blvd|BLVD|blvd|Street|STREET|avenue|AVENUE|No:|no:|No :|no :|NO:|NO :|P.O. BOX|PO BOX|PO. BOX|Road|road|ROAD|Rd STE|Rd Ste|Southern|southern|SOUTHERN|western|Western|WESTERN|Eastern|eastern|EASTERN|Northern|northern|NORTHERN)";
		public static final String EnglishCutStringAddress = "(CELL:|Cell:|Cell\\.|CELL\\.|CELL :|Cell :|Gsm:|gsm:|GSM:|GSM :|Gsm :|gsm :|GSM\\.|Gsm\\.|Fax:|fax:|FAX:|Fax :|fax :|FAX :|Fax\\.|FAX\\.|fax\\.|PHONE:|Phone:|PHONE :|Phone :|phone:|phone :|Web:|WEB:|Web :|web :|WEB :|Email:|email:|EMAIL:|Email :|email :|EMAIL :)";
		public static final String EnglishMobileStrings = "(Cell:|Cell :|cell:|cell :|C:|c:|C :|c :|cell|Cell|M\\.|m\\.)";
		public static final String EnglishFaxStrings = "(Fax:|Fax :|FAX:|FAX :|Fax|FAX|fax|F:)";

	}

	public static final class TurkishStrings {

		// Turkish Strings(Türkçe için özel string değerleri)
		public static final String TurkishGsmPhone = "[(]?[+]?[9]?[0]\\.? ?[(]? ?[5][0-9][0-9]\\.?[)]? ?[0-9][0-9][0-9] ?[0-9][0-9] ?[0-9][0-9]";
		/**
		 * Same layout as the GSM pattern, but the area code must start with 2, 3, 4, 6, 7, 8 or 9,
		 * so a 5xx mobile code never matches here.
		 */
		public static final String TurkishOtherPhone = "[(]?[+]?[9]?[0]\\.? ?[(]?[2346789][0-9][0-9]\\.?[)]? ?[0-9][0-9][0-9] ?[0-9][0-9] ?[0-9][0-9]";
		public static final String TurkishAddress = "(Adres:|Adres|Sok\\.|Sk\\.|Sokak|Mah\\.|mah\\.|Mh\\.|mh\\.|Mahallesi|mahallesi|Cad\\.|cad\\.|Cd\\.|cd\\.|Caddesi|caddesi|No:|no:|No\\.|P\\.K\\.|P\\.K|PK\\.|Yerleşke|Yerleşkesi|Bulvarı|Bulvar|Blv\\.|blv\\.|Kampüsü|Merkesi|Adana|Adıyaman|Afyon|Amasya|Ankara|Antalya|Artvin|Aydın|Balıkesir|Bilecik|Bingöl|Bitlis|Bolu|Burdur|Bursa|Çanakkale|Çankırı|Çorum|Denizli|Diyarbakır|Edirne|Elazığ|Erzincan|Erzurum|Eskişehir|Gaziantep|Giresun|Gümüşhane|Hakkari|Hatay|Isparta|Mersin|İstanbul|İzmir|Kastamonu|Kayseri|Kırklareli|Kırşehir|Kocaeli|Konya|Kütahya|Malatya|Manisa|Kahramanmaraş|Mardin|Muğla|Nevşehir|Niğde|Ordu|Rize|Sakarya|Samsun|Siirt|Sinop|Sivas|Tekirdağ|Tokat|Trabzon|Tunceli|Şanlıurfa|Yozgat|Zonguldak|Aksaray|Bayburt|Kırıkkale|Batman|Şırnak|Bartın|Ardahan|Iğdır|Yalova|Karabük|Kilis|Osmaniye|Düzce|İzmit|Adapazarı)";
		/**
		 * Alternatives are tried left to right and the first that fits wins. At "Cep Tel:", the
		 * bare "Cep" is listed before "Cep Tel:", so the match is just "Cep".
		 */
		public static final String TurkishCutStringAddress = "(Tel:|tel:|TEL:|Tel :|TeI:|teI:|tel\\.|Tel\\.|TEL\\.|TEI\\.|Telefon:|telefon:|Cep:|Cep|Cep Tel:|Cep Tel\\.:|Cep\\.|Cep\\.:|cep:|Gsm:|gsm:|GSM:|Gsm :|Gsm\\.:|gsm\\.:|GSM\\.:|Gsm\\.|gsm\\.|GSM\\.|Fax:|Faks:|faks:|Faks :|faks :|FAKS:|FAKS :|Fax\\.:|Faks\\.:|Fax\\.|Faks\\.|web:|Web:|Web :|web :|Site:|site:|E-Posta:|E-posta:|e-posta:|E-posta :|e-posta :|E-mail:|e-mail:|E-mail :|e-mail :|e- mail:|Tel&Fax:|Tel&Fax :|TeI&Fax:|TeI&Fax :|Fax :|fax:|Direkt:|direkt:|Direkt :|direkt :|Pbx\\.|pbx\\.|Pbx|pbx|PBX)";
		public static final String TurkishFaxStrings = "(Fax:|Fax :|FAX:|FAX :|Faks:|faks:|Faks :|faks :|FAKS:|FAKS :|F:)";

	}
}
