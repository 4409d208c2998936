package com.zalrera.plugins.ocr;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindCardComponent extends Activity {
	/**
	 * Every list read here (emails, webSites, phones and unChangedEmails) holds pairs: the even
	 * index is a label string and the following odd index is the value. Index 1 is therefore the
	 * first found value, and loops over values start at 1 and step by 2.
	 */
	public static class RegexOperations {
		private static RManager rMan;
		/**
		 * Set by findName from the box holding the person's name, read by findCompanyTitle, and
		 * reset to "" there. Since it is static, it carries over between calls only if
		 * findCompanyTitle is skipped.
		 */
		private static String nameBoxText = "";
		private static ArrayList<String> unChangedEmails;

		/**
		 * This function make Regex operations for extracting information.
		 * 
		 * @param recognizedStr
		 *            entire string from recognition phase.
		 * @param boundText
		 *            bound text values from recognition phase.
		 * @param cntxt
		 *            application context
		 * @return static constants OK or Error String.
		 */
		public static String extractInformation(String recognizedStr,
				ArrayList<String> boundText, Context cntxt) {
			// A fresh list for each call. Unlike the lists in ImageProcessingActivity, this one
			// starts empty every time.
			unChangedEmails = new ArrayList<String>();
			rMan = new RManager(cntxt);
			boolean isAnyFind = false;
			Log.i("FindCardComponent", "Regex operations start...");
			try {
				// Find email address by regex operation.
				findEmails(recognizedStr, cntxt);
				// Find web sites address by regex operation.
				findWebSites(recognizedStr, cntxt);
				// Find phone numbers by regex operation.
				findNumbers(recognizedStr, cntxt);
				// Find address by regex operation.
				findAddress(boundText);
				// Clear irrelevant boxes by regex operation.
				ArrayList<String> cleaningBoundText = clearIrrelevantBoxes(boundText);
				// Find name by regex and intuitive operation.
				findName(cleaningBoundText);
				// Find company name by regex operation.
				findCompanyName(cleaningBoundText);
				// Find company title by regex operation.
				findCompanyTitle(cleaningBoundText);
				// Check all of founded variables.
				if (!ImageProcessingActivity.emails.get(1).equals("")
						|| !ImageProcessingActivity.webSites.get(1).equals("")
						|| !ImageProcessingActivity.phones.get(1).equals("")
						|| !ImageProcessingActivity.address.equals("")
						|| !ImageProcessingActivity.personName.equals("")
						|| !ImageProcessingActivity.personSurname.equals("")
						|| !ImageProcessingActivity.companyName.equals("")
						|| !ImageProcessingActivity.companyTitle.equals(""))
					isAnyFind = true;
			} catch (Exception e) {
				// Retuning error message.
				return e.toString();
			}
			if (isAnyFind)
				// Retuning success message.
				return "OK";
			else
				// Retuning error message.
				return cntxt.getString(rMan.getId("string",
						"aa_ErrorRecognitionFail"));
		}

		/**
		 * This function is find name and surname by intuitive and 2 type regex
		 * operation. One of this regex operation is finding from email address.
		 * Other regex operation is finding from bound text.
		 * 
		 * @param recognizedTexts
		 *            bound text values from recognition phase.
		 */
		private static void findName(ArrayList<String> recognizedTexts)
				throws Exception {
			Boolean findName = false;
			try {
				// Search name and surname from email address.
				if (!ImageProcessingActivity.emails.get(1).equals("")) {
					Pattern p = Pattern.compile(unChangedEmails.get(1),
							java.util.regex.Pattern.CASE_INSENSITIVE);
					for (int i = 0; i < recognizedTexts.size(); i++) {
						Matcher m = p.matcher(recognizedTexts.get(i).toString());
						// Boxes that contain the email itself are skipped. The raw form from
						// unChangedEmails is used because the box text still has any '0' that was
						// turned into 'o' in emails.
						if (!m.find())
							if (!findName
									&& !unChangedEmails.get(1).split("@")[0]
											.equals("info")) {
								findName = findNameInEmail(recognizedTexts.get(
										i).toString());
							}
						if (findName)
							break;
					}
				}
				if (findName && !ImageProcessingActivity.emails.get(1).equals("") || !ImageProcessingActivity.isInternetAccess
						  || ImageProcessingActivity.wordPoolServerUri != null ){
					
				}

				// Search name and surname from bound text by regex operation.
				if (!findName) {
					// This is the fallback when the email gives no name or there is no email.
					findName = findNameWithIntuitiveAlg(recognizedTexts);
				}
				// Check null object.
				if (!findName) {
					// Leaves the name fields as "" rather than null when no name was found, so the
					// final check can call equals on them.
					if (ImageProcessingActivity.personName == null)
						ImageProcessingActivity.personName = "";
					if (ImageProcessingActivity.personSurname == null)
						ImageProcessingActivity.personSurname = "";
				}
				Log.i("FindCardComponent", "Find name pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent", "Find name error: " + e.toString());
				// Check null object.
				if (ImageProcessingActivity.personName == null)
					ImageProcessingActivity.personName = "";
				if (ImageProcessingActivity.personSurname == null)
					ImageProcessingActivity.personSurname = "";
			}
		}

		/**
		 * This function is find name and surname by regex operation from bound
		 * text and using intuitive algorithm.
		 * 
		 * @param recognizedTexts
		 *            bound text values from recognition phase.
		 * @return if name and surname find 'true' is returned, or else 'false'
		 *         is returned.
		 */
		private static Boolean findNameWithIntuitiveAlg(
				ArrayList<String> recognizedTexts) {
			for (int i = 0; i < recognizedTexts.size(); i++) {
				int len = recognizedTexts.get(i).trim().length();
				// Only trimmed boxes of 8 to 60 characters are considered.
				if (len >= 8 && len <= 60) {

					String searchStr = recognizedTexts.get(i).trim();
					Pattern pName = Pattern.compile("\\n");
					Matcher mName = pName.matcher(searchStr);
					String[] dividedNameSurname;
					if (mName.find()) {

						// In a multi-line box only the first line is taken as the name. The whole
						// box is kept in nameBoxText so its next line can become the title.
						String searchNameLine = searchStr.split("\\n")[0];
						int spaceCount = 0;
						for (char c : searchNameLine.toCharArray())
							if (c == ' ')
								spaceCount++;

						// The line must have 1 or 2 spaces, which means 2 or 3 words.
						if (spaceCount <= 2 && spaceCount >= 1) {
							dividedNameSurname = splitNameAndSurname(searchNameLine);
							// Multi-line boxes need a surname of at least 2 characters;
							// single-line boxes need at least 3. Only multi-line boxes set
							// nameBoxText.
							if (dividedNameSurname[0].length() >= 3
									&& dividedNameSurname[1].length() >= 2) {
								nameBoxText = searchStr;
								ImageProcessingActivity.personName = dividedNameSurname[0];
								ImageProcessingActivity.personSurname = dividedNameSurname[1];

								return true;
							}
						}
					} else {
						int spaceCount = 0;
						for (char c : searchStr.toCharArray())
							if (c == ' ')
								spaceCount++;
						if (spaceCount <= 2 && spaceCount >= 1) {
							dividedNameSurname = splitNameAndSurname(searchStr);
							if (dividedNameSurname[0].length() >= 3
									&& dividedNameSurname[1].length() >= 3) {
								ImageProcessingActivity.personName = dividedNameSurname[0];
								ImageProcessingActivity.personSurname = dividedNameSurname[1];
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		/**
		 * This function is find name and surname by regex operation from email
		 * address.
		 * 
		 * @param findingText
		 *            bound text values from recognition phase.
		 * @return if name and surname find 'true' is returned, or else 'false'
		 *         is returned.
		 */
		private static Boolean findNameInEmail(String findingText) {
			// Lower-cases the text and folds the Turkish letters to ASCII, so box text can be
			// compared with an email local part written in ASCII.
			String utfFindingTetx = findingText.toLowerCase()
					.replaceAll("ç", "c").replaceAll("ğ", "g")
					.replaceAll("ı", "i").replaceAll("ö", "o")
					.replaceAll("ü", "u").replaceAll("ş", "s");
			Pattern p2 = Pattern
					.compile("(\\.)", java.util.regex.Pattern.CASE_INSENSITIVE);
			String temp = ImageProcessingActivity.emails.get(1).split("@")[0];
			Matcher m1 = p2.matcher(temp);
			String[] dividedNameSurname;
			if (m1.find()) {
				// Search name and surname in email address
				if (temp.split("\\.")[0].length() >= 3) {
					Pattern p1 = Pattern
							.compile(temp.split("\\.")[0],
									java.util.regex.Pattern.CASE_INSENSITIVE);
					Matcher m = p1.matcher(utfFindingTetx.trim());
					if (m.find()) {

						nameBoxText = findingText.trim();
						String nameAndSurname = findingText.trim().split(
								"\\n")[0];
						dividedNameSurname = splitNameAndSurname(nameAndSurname);
						ImageProcessingActivity.personName = dividedNameSurname[0];
						ImageProcessingActivity.personSurname = dividedNameSurname[1];
						return true;

					}
				}
				if (temp.split("\\.")[1].length() >= 3) {
					Pattern p1 = Pattern
							.compile(temp.split("\\.")[1],
									java.util.regex.Pattern.CASE_INSENSITIVE);
					Matcher m = p1.matcher(utfFindingTetx.trim());
					if (m.find()) {
						nameBoxText = findingText.trim();
						String nameAndSurname = findingText.trim().split(
								"\\n")[0];
						dividedNameSurname = splitNameAndSurname(nameAndSurname);
						ImageProcessingActivity.personName = dividedNameSurname[0];
						ImageProcessingActivity.personSurname = dividedNameSurname[1];
						return true;
					}
				}
			} else {
				// Search name and surname ignoring case sensitivity in email
				// address.
				Pattern p1 = Pattern.compile(temp,
						java.util.regex.Pattern.CASE_INSENSITIVE);
				m1 = p1.matcher(utfFindingTetx.trim());
				if (m1.find()) {
					nameBoxText = findingText.trim();
					String nameAndSurname = findingText.trim().split("\\n")[0];
					dividedNameSurname = splitNameAndSurname(nameAndSurname);
					ImageProcessingActivity.personName = dividedNameSurname[0];
					ImageProcessingActivity.personSurname = dividedNameSurname[1];
					return true;
				}
				// Search name and surname using divide string to half operation
				// in email address.
				int tempLength;
				// This is the number of characters trimmed from each end of the local part. Up to
				// 10 characters it is round(len/2); above that it is round(len/2)+2. For "aliveli"
				// (7 characters), round(3.5) gives 4 steps, trying "alivel" down to "ali" from the
				// end and "liveli" down to "eli" from the start.
				if (temp.length() <= 10) {
					tempLength = Math.round((float) temp.length() / 2);
				} else {
					tempLength = Math.round((float) temp.length() / 2) + 2;
				}
				String tempCutEnd = temp;
				String tempCutHome = temp;
				// Trims the local part from both ends in turn. The end-trimmed part is matched
				// case-insensitively; the start-trimmed part is matched with UNICODE_CASE only,
				// against already lower-cased text.
				if (!m1.find())
					for (int i = 0; i < tempLength; i++) {
						tempCutEnd = new String(tempCutEnd.substring(0,
								tempCutEnd.length() - 1));
						tempCutHome = new String(tempCutHome.substring(1,
								tempCutHome.length()));
						p1 = Pattern.compile(tempCutEnd,
								java.util.regex.Pattern.CASE_INSENSITIVE);
						Matcher m = p1.matcher(utfFindingTetx.trim());
						if (m.find()) {
							nameBoxText = findingText.trim();
							String nameAndSurname = findingText.trim().split(
									"\\n")[0];
							dividedNameSurname = splitNameAndSurname(nameAndSurname);
							ImageProcessingActivity.personName = dividedNameSurname[0];
							ImageProcessingActivity.personSurname = dividedNameSurname[1];
							return true;
						} else {
							p1 = Pattern.compile(tempCutHome,
									java.util.regex.Pattern.UNICODE_CASE);
							m = p1.matcher(utfFindingTetx.trim());
							if (m.find()) {
								nameBoxText = findingText.trim();
								String nameAndSurname = findingText.trim()
										.split("\\n")[0];
								dividedNameSurname = splitNameAndSurname(nameAndSurname);
								ImageProcessingActivity.personName = dividedNameSurname[0];
								ImageProcessingActivity.personSurname = dividedNameSurname[1];
								return true;
							}
						}
					}
			}
			// Check null object.
			if (ImageProcessingActivity.personName != null
					&& ImageProcessingActivity.personSurname != null)
				return false;
			else
				return false;
		}

		/**
		 * This function is splits string to name and surname.
		 * 
		 * @param nameAndSurname
		 *            many name and surname.
		 * @return name and surname seperately.
		 */
		private static String[] splitNameAndSurname(String nameAndSurname) {
			String returnNameSurname[] = { "", "" };
			int spaceCount = 0;
			try {
				// A line such as "Ali Demir " loses its trailing space, which split would drop
				// as an empty last word.
				nameAndSurname = nameAndSurname.trim();
				for (char c : nameAndSurname.toCharArray())
					if (c == ' ')
						spaceCount++;

				// Every word but the last joins the name, and the last word becomes the surname.
				// For example, "Ali Veli Demir" has 2 spaces and gives {"Ali Veli", "Demir"}.
				// Words are counted by single spaces, so doubled spaces shift the indexes.
				for (int i = 0; i < spaceCount; i++)
					if (nameAndSurname.split(" ")[i] != null)
						returnNameSurname[0] = returnNameSurname[0]
								+ nameAndSurname.split(" ")[i] + " ";
				if (nameAndSurname.split(" ")[spaceCount] != null)
					returnNameSurname[1] = nameAndSurname.split(" ")[spaceCount];
				returnNameSurname[0] = returnNameSurname[0].toString().trim();
				returnNameSurname[1] = returnNameSurname[1].toString().trim();
				Log.i("FindCardComponent", "Split name and surname pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent",
						"Split name and surname error: " + e.toString());
				// Any exception yields null instead of the two-element array.
				returnNameSurname = null;
			}
			return returnNameSurname;
		}

		/**
		 * This function is find company title by regex operation from name box.
		 * 
		 * @param recognizedTexts
		 *            bound text values from recognition phase.
		 */
		private static void findCompanyTitle(ArrayList<String> recognizedTexts) {
			Boolean findTitle = false;
			try {
				if (!nameBoxText.equals("")) {
					Pattern p = Pattern.compile("\\n",
							java.util.regex.Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(nameBoxText);
					// Searching title in name box text.
					if (m.find()) {
						// The title is the text after the first line break of the name box; one
						// blank line between them is allowed. For "Ali Demir\nSales Manager", it
						// is "Sales Manager".
						String temp = nameBoxText.split("\\n\\n?")[1];
						int count = 0;
						int len = temp.length();
						for (int i = 0; i < len; i++)
							if (Character.isDigit(temp.charAt(i)))
								count++;
						// A title with two or more digits is rejected as likely a number or
						// address.
						if (count <= 1) {
							ImageProcessingActivity.companyTitle = temp;
							findTitle = true;
						}
					}
				}
				// Clears any earlier title when this box yields none, then resets nameBoxText for
				// the next call.
				if (!findTitle)
					ImageProcessingActivity.companyTitle = "";
				nameBoxText = "";

				Log.i("FindCardComponent", "Find company title pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent", "Find company title error: ", e);
				if (!findTitle)
					ImageProcessingActivity.companyTitle = "";
				nameBoxText = "";
			}
		}

		/**
		 * This function is find company name by regex operation from web sites
		 * and emails.
		 * 
		 * @param recognizedTexts
		 *            bound text values from recognition phase.
		 */
		private static void findCompanyName(ArrayList<String> recognizedTexts) {
			Boolean findCompany = false;
			try {
				// Find company name in web sites.
				if (!ImageProcessingActivity.webSites.get(1).equals("")) {
					Pattern pWeb = Pattern.compile(
							ImageProcessingActivity.webSites.get(1),
							java.util.regex.Pattern.CASE_INSENSITIVE);
					// Boxes containing the site itself are skipped, so the site line is not taken
					// as the company name.
					for (int i = 0; i < recognizedTexts.size(); i++) {
						Matcher mWeb = pWeb.matcher(recognizedTexts.get(i)
								.toString());
						if (!mWeb.find())
							findCompany = findCompanyNameInWebSites(recognizedTexts
									.get(i).toString());
						if (findCompany)
							break;
					}
				}
				// Find company name in emails.
				if (!ImageProcessingActivity.emails.get(1).equals("")
						&& !findCompany) {
					Pattern pEmail = Pattern.compile(
							ImageProcessingActivity.emails.get(1),
							java.util.regex.Pattern.CASE_INSENSITIVE);
					for (int i = 0; i < recognizedTexts.size(); i++) {
						Matcher mEmail = pEmail.matcher(recognizedTexts.get(i)
								.toString());
						if (!mEmail.find())
							findCompany = findCompanyNameInEmails(recognizedTexts
									.get(i).toString());
						if (findCompany)
							break;
					}
				}
				// Normalizes a null company name to "" for the final equals check.
				if (ImageProcessingActivity.companyName == null)
					ImageProcessingActivity.companyName = "";
				Log.i("FindCardComponent", "Find company name pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent",
						"Find company name error: " + e.toString());
				if (ImageProcessingActivity.companyName == null)
					ImageProcessingActivity.companyName = "";
			}
		}

		/**
		 * This function is find company name by regex operation from web sites.
		 * 
		 * @param findingText
		 *            bound text value from recognition phase.
		 * @return if company name find 'true' is returned, or else 'false' is
		 *         returned.
		 */
		private static Boolean findCompanyNameInWebSites(String findingText) {
			Boolean b;
			String utfFindingTetx = findingText.toLowerCase()
					.replaceAll("ç", "c").replaceAll("ğ", "g")
					.replaceAll("ı", "i").replaceAll("ö", "o")
					.replaceAll("ü", "u").replaceAll("ş", "s");
			String tempWebSites = ImageProcessingActivity.webSites.get(1)
					.split("\\.")[1];
			Pattern pWeb = Pattern.compile(tempWebSites,
					java.util.regex.Pattern.CASE_INSENSITIVE);
			Matcher mWeb = pWeb.matcher(utfFindingTetx.trim());
			if (mWeb.find()) {
				// The company name is the whole original box text, not the folded copy used for
				// matching.
				ImageProcessingActivity.companyName = findingText;
				b = true;
			} else if (tempWebSites.length() >= 6) {
				int tempLength;
				// Web-site stems of 6 to 10 characters are cut round(len/2)-1 times. For "example"
				// (7 characters), that is 3 steps, down to "exam" and "mple". Stems under 6
				// characters get no partial search.
				if (tempWebSites.length() <= 10 && tempWebSites.length() >= 6) {
					tempLength = Math.round((float) tempWebSites.length() / 2) - 1;
				} else {
					tempLength = Math.round((float) tempWebSites.length() / 2) + 2;
				}
				String tempCutEnd = tempWebSites;
				String tempCutHome = tempWebSites;
				for (int i = 0; i < tempLength; i++) {
					tempCutEnd = new String(tempCutEnd.substring(0,
							tempCutEnd.length() - 1));
					tempCutHome = new String(tempCutHome.substring(1,
							tempCutHome.length()));
					pWeb = Pattern.compile(tempCutEnd,
							java.util.regex.Pattern.CASE_INSENSITIVE);
					mWeb = pWeb.matcher(utfFindingTetx.trim());
					if (mWeb.find()) {
						ImageProcessingActivity.companyName = findingText;
						b = true;
						return b;
					} else {
						pWeb = Pattern.compile(tempCutHome,
								java.util.regex.Pattern.UNICODE_CASE);
						mWeb = pWeb.matcher(utfFindingTetx.trim());
						if (mWeb.find()) {
							ImageProcessingActivity.companyName = findingText;
							b = true;
							return b;
						}
					}
				}
				b = false;
			} else {
				b = false;
			}
			return b;
		}

		/**
		 * This function is find company name by regex operation from mails.
		 * 
		 * @param findingText
		 *            bound text value from recognition phase.
		 * @return if company name find 'true' is returned, or else 'false' is
		 *         returned.
		 */
		private static Boolean findCompanyNameInEmails(String findingText) {
			Boolean b;
			String utfFindingTetx = findingText.toLowerCase()
					.replaceAll("ç", "c").replaceAll("ğ", "g")
					.replaceAll("ı", "i").replaceAll("ö", "o")
					.replaceAll("ü", "u").replaceAll("ş", "s");
			String tempEmail = ImageProcessingActivity.emails.get(1)
					.split("[@]")[1].split("[\\.]")[0];
			Pattern pEmail = Pattern.compile(tempEmail,
					java.util.regex.Pattern.CASE_INSENSITIVE);
			Matcher mEmail = pEmail.matcher(utfFindingTetx.trim());
			if (mEmail.find()) {
				ImageProcessingActivity.companyName = findingText;
				b = true;
			} else if (tempEmail.length() >= 6) {
				int tempLength;
				// Domain labels of 6 to 10 characters are cut round(len/2) times. For "acmecorp"
				// (8 characters), that is 4 steps, down to "acme" and "corp". Longer labels get 2
				// extra cuts.
				if (tempEmail.length() <= 10 && tempEmail.length() >= 6) {
					tempLength = Math.round((float) tempEmail.length() / 2);
				} else {
					tempLength = Math.round((float) tempEmail.length() / 2) + 2;
				}
				String tempCutEnd = tempEmail;
				String tempCutHome = tempEmail;
				for (int i = 0; i < tempLength; i++) {
					tempCutEnd = new String(tempCutEnd.substring(0,
							tempCutEnd.length() - 1));
					tempCutHome = new String(tempCutHome.substring(1,
							tempCutHome.length()));
					pEmail = Pattern.compile(tempCutEnd,
							java.util.regex.Pattern.CASE_INSENSITIVE);
					mEmail = pEmail.matcher(utfFindingTetx.trim());
					if (mEmail.find()) {
						ImageProcessingActivity.companyName = findingText;
						b = true;
						return b;
					} else {
						pEmail = Pattern.compile(tempCutHome,
								java.util.regex.Pattern.UNICODE_CASE);
						mEmail = pEmail.matcher(utfFindingTetx.trim());
						if (mEmail.find()) {
							ImageProcessingActivity.companyName = findingText;
							b = true;
							return b;
						}
					}
				}
				b = false;
			} else {
				b = false;
			}
			return b;
		}

		/**
		 * This function is find emails address by regex operation from entire
		 * string.
		 * 
		 * @param recognizedStr
		 *            entire of recognized texts.
		 * @param cntxt
		 *            application context.
		 */
		private static void findEmails(String recognizedStr, Context cntxt) {
			try {
				Pattern p = Pattern
						.compile("[a-zA-Z0-9_.+\\-ÇĞİÖŞÜçğıöüş]+@[a-zA-Z0-9-ÇĞİÖŞÜçğıöüş]+\\.[a-zA-Z0-9-.ÇĞİÖŞÜçğıöüş]+");
				Matcher m = p.matcher(recognizedStr);
				Log.i("FindCardComponent", "Email regex matcher: "
						+ recognizedStr);
				while (m.find()) {
					// Matches of 8 characters or fewer are dropped as too short to be an address.
					if (m.group().toString().trim().length() > 8) {
						ImageProcessingActivity.emails.add(cntxt
								.getString(rMan.getId("string", "aa_Work")));
						unChangedEmails.add(cntxt.getString(rMan.getId(
								"string", "aa_Work")));
						// The stored address has every '0' turned into 'o'. unChangedEmails keeps
						// the raw match so it can still be found verbatim in box text that
						// contains the same '0'.
						ImageProcessingActivity.emails.add(m.group().toString()
								.trim().replace("0", "o"));
						unChangedEmails.add(m.group().toString().trim());
					}
				}
				// Pads with an empty label/value pair when nothing was stored, so the later
				// emails.get(1) reads in extractInformation, findName and findCompanyName do not
				// go out of range. Found addresses are appended; the list is not cleared here.
				if (ImageProcessingActivity.emails.size() < 2) {
					ImageProcessingActivity.emails.add("");
					ImageProcessingActivity.emails.add("");
				}
				Log.i("FindCardComponent", "Find emails pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent", "Find emails error: " + e.toString());
				// Check null object.
				if (ImageProcessingActivity.emails.size() < 2) {
					ImageProcessingActivity.emails.add("");
					ImageProcessingActivity.emails.add("");
				}
			}
		}

		/**
		 * This function is find web site address by regex operation from
		 * entire string.
		 * 
		 * @param recognizedStr
		 *            entire of recognized texts.
		 * @param cntxt
		 *            application context.
		 */
		private static void findWebSites(String recognizedStr, Context cntxt) {
			try {
				Pattern p = Pattern
						.compile("(www)+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?");
				Matcher m = p.matcher(recognizedStr);
				while (m.find()) {
					// Only matches starting with "www" are found at all, and those of 5 characters
					// or fewer are dropped.
					if (m.group().toString().trim().length() > 5) {
						ImageProcessingActivity.webSites.add(cntxt
								.getString(rMan.getId("string", "aa_Work")));
						ImageProcessingActivity.webSites.add(m.group()
								.toString().trim().replace("0", "o"));
					}
				}
				if (ImageProcessingActivity.webSites.size() < 2) {
					ImageProcessingActivity.webSites.add("");
					ImageProcessingActivity.webSites.add("");
				}
				Log.i("FindCardComponent", "Find web sites pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent",
						"Find web sites error: " + e.toString());
				if (ImageProcessingActivity.webSites.size() < 2) {
					ImageProcessingActivity.webSites.add("");
					ImageProcessingActivity.webSites.add("");
				}
			}
		}

		/**
		 * This function is find phone numbers by regex operation from entire
		 * string.
		 * 
		 * @param recognizedStr
		 *            entire of recognized texts.
		 * @param cntxt
		 *            application context.
		 */
		private static void findNumbers(String recognizedStr, Context cntxt) {
			try {
				// Searching cell phone numbers.
				Pattern p = Pattern.compile(RegexStrings.RegExHelper.getPhoneRegex(
						ImageProcessingActivity.tesseractLang, RegexStrings.GSM_PHONE),
						java.util.regex.Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(recognizedStr);
				while (m.find()) {
					boolean isEqual = false;
					if (ImageProcessingActivity.phones.size() > 1) {
						// A number already stored at any odd index is not added again. Cell
						// numbers are searched first, so a number matched by both the cell and
						// work patterns keeps the cell label.
						for (int i = 1; i < ImageProcessingActivity.phones.size(); i += 2)
							if (m.group().toString().trim()
									.equals(ImageProcessingActivity.phones
											.get(i))) {
								isEqual = true;
							}
						if (!isEqual) {
							ImageProcessingActivity.phones.add(cntxt
									.getString(rMan.getId("string",
											"aa_CellPhone")));
							ImageProcessingActivity.phones.add(m.group()
									.toString().trim());
						}
					} else {
						ImageProcessingActivity.phones.add(cntxt
								.getString(rMan.getId("string", "aa_CellPhone")));
						ImageProcessingActivity.phones.add(m.group()
								.toString().trim());
					}
				}
				// Searching work phone numbers.
				p = Pattern.compile(RegexStrings.RegExHelper.getPhoneRegex(
						ImageProcessingActivity.tesseractLang, RegexStrings.OTHER_PHONE),
						java.util.regex.Pattern.CASE_INSENSITIVE);
				m = p.matcher(recognizedStr);
				while (m.find()) {
					boolean isEqual = false;
					if (ImageProcessingActivity.phones.size() > 1) {
						for (int i = 1; i < ImageProcessingActivity.phones.size(); i += 2)
							if (m.group().toString().trim()
									.equals(ImageProcessingActivity.phones
											.get(i)))
								isEqual = true;
						if (!isEqual) {
							ImageProcessingActivity.phones.add(cntxt
									.getString(rMan.getId("string", "aa_Work")));
							ImageProcessingActivity.phones.add(m.group()
									.toString().trim());
						}
					} else {
						ImageProcessingActivity.phones.add(cntxt
								.getString(rMan.getId("string", "aa_Work")));
						ImageProcessingActivity.phones.add(m.group()
								.toString().trim());
					}
				}
				// When no number matched, a work label with an empty value is added so
				// phones.get(1) exists for the final check. The fax pass only runs when at least
				// one entry exists.
				if (ImageProcessingActivity.phones.size() >= 1)
					findTypeNumbers(recognizedStr, cntxt);
				else {
					ImageProcessingActivity.phones.add(cntxt
							.getString(rMan.getId("string", "aa_Work")));
					ImageProcessingActivity.phones.add("");
				}
				Log.i("FindCardComponent", "Find numbers pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent",
						"Find numbers error: " + e.toString());
			}
		}

		/**
		 * This function is find phone numbers type by regex operation.
		 * 
		 * @param recognizedStr
		 *            entire of recognized texts.
		 * @param cntxt
		 *            application context.
		 */
		private static void findTypeNumbers(String recognizedStr, Context cntxt) {
			try {
				Pattern pFax = Pattern.compile(RegexStrings.RegExHelper.getPhoneRegex(
						ImageProcessingActivity.tesseractLang, RegexStrings.FAX_PHONE_STRINGS),
						java.util.regex.Pattern.CASE_INSENSITIVE);
				for (int i = 1; i < ImageProcessingActivity.phones.size(); i += 2) {
					int index = recognizedStr
							.indexOf(ImageProcessingActivity.phones.get(i));
					// indexOf returns -1 for a number not found verbatim, and numbers starting
					// fewer than 10 characters into the text have no full look-back window. Both
					// cases fail the index - 10 >= 0 check and are skipped.
					if (i != -1 && index - 10 >= 0) {
						// The fax regex only sees the 10 characters just before the number. For a
						// number at index 25, that is the substring from 15 to 25.
						String searchText = new String(recognizedStr.substring(
								index - 10, index));
						Matcher mFax = pFax.matcher(searchText);
						// Searching fax numbers type.
						if (mFax.find()) {
							mFax.group();
							// Only the label at i - 1 is replaced; the number itself stays at i,
							// so the pair layout is kept.
							ImageProcessingActivity.phones.set(i - 1, cntxt
									.getString(rMan.getId("string",
											"aa_WorkFax")));
						}
					}
				}
				Log.i("FindCardComponent",
						"Find numbers type(fax) pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent",
						"Find numbers type(fax) error: " + e.toString());
			}
		}

		/**
		 * This function is find address by regex operation.
		 * 
		 * @param recognizedTexts
		 *            bound text values from recognition phase.
		 */
		private static void findAddress(ArrayList<String> recognizedTexts) {
			try {
				Pattern p = Pattern.compile(RegexStrings.RegExHelper.getPhoneRegex(
						ImageProcessingActivity.tesseractLang, RegexStrings.ADDRESS),
						java.util.regex.Pattern.CASE_INSENSITIVE);
				// Boxes are searched from the last one back, so the lowest box matching the
				// address regex wins.
				for (int i = recognizedTexts.size() - 1; i >= 0; i--) {
					Matcher m = p.matcher(recognizedTexts.get(i));
					// Finding the last box matching the address regex.
					if (m.find()) {
						ImageProcessingActivity.address = replaceAddressText(recognizedTexts
								.get(i));
						// Runs of spaces are collapsed to one space, and line breaks become spaces
						// so the address is a single line.
						ImageProcessingActivity.address = ImageProcessingActivity.address
								.replaceAll("( )+", " ");
						ImageProcessingActivity.address = ImageProcessingActivity.address
								.replaceAll("(\\r\\n|\\n)", " ");
						break;
					}
				}
				// Check null object.
				if (ImageProcessingActivity.address == null)
					ImageProcessingActivity.address = "";
				Log.i("FindCardComponent", "Find address pass...");
			} catch (Exception e) {
				Log.e("FindCardComponent", "Find address error: " + e.toString());
			}
		}

		/**
		 * This function is cleaning available email, phone and web sites
		 * address in the selected box.
		 * 
		 * @param address
		 *            bound text value from recognition phase.
		 * @return value of replaced string.
		 */
		private static String replaceAddressText(String address) {
			try {
				// Emails and phone numbers are removed literally, so characters such as '+' or '('
				// in them are not read as regex syntax.
				for (int i = 1; i < unChangedEmails.size(); i += 2)
					address = address.replace(unChangedEmails.get(i).trim(), "");
				for (int i = 1; i < ImageProcessingActivity.phones.size(); i += 2) {
					address = address.replace(ImageProcessingActivity.phones
							.get(i).trim(), "");
				}
				for (int i = 1; i < ImageProcessingActivity.webSites.size(); i += 2)
					address = address
							.replaceAll("("
									+ ImageProcessingActivity.webSites.get(i)
											.trim() + ")", "");
				// After the known values are removed, whatever the CUTSTRINGADRESS pattern matches
				// is also stripped. On any exception the address becomes "".
				address = address.replaceAll(
						RegexStrings.RegExHelper.getPhoneRegex(
								ImageProcessingActivity.tesseractLang, RegexStrings.CUTSTRINGADRESS), "");
				Log.i("FindCardComponent", "Replace address text pass...");
				return address.trim();
			} catch (Exception e) {
				Log.e("FindCardComponent",
						"Replace address text error: " + e.toString());
				return "";
			}
		}

		/**
		 * This function is last step operation. It is cleaning string and email,
		 * phone numbers, web site address or all of these.
		 * 
		 * @param recognizedTexts
		 *            bound text values from recognition phase.
		 * 
		 * @return bound text values are cleared.
		 */
		private static ArrayList<String> clearIrrelevantBoxes(
				ArrayList<String> recognizedTexts) {
			ArrayList<String> lastTokensArray = new ArrayList<String>();
			for (int i = 0; i < recognizedTexts.size(); i++) {
				Pattern p = Pattern.compile(RegexStrings.RegExHelper.getPhoneRegex(
						ImageProcessingActivity.tesseractLang, RegexStrings.ADDRESS),
						java.util.regex.Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(recognizedTexts.get(i));
				// Boxes matching the address regex are dropped entirely. The rest lose any known
				// email, phone or site text.
				if (!m.find()) {
					String temp = recognizedTexts.get(i);
					for (int j = 1; j < unChangedEmails.size(); j += 2)
						temp = temp.replace(unChangedEmails.get(j).trim(), "");
					for (int j = 1; j < ImageProcessingActivity.phones.size(); j += 2) {
						temp = temp.replace(ImageProcessingActivity.phones
								.get(j).trim(), "");
					}
					for (int j = 1; j < ImageProcessingActivity.webSites.size(); j += 2)
						temp = temp
								.replaceAll("("
										+ ImageProcessingActivity.webSites
												.get(j).trim() + ")", "");
					// Leftovers shorter than 4 characters are discarded as noise.
					if (temp.length() >= 4) {
						lastTokensArray.add(temp);
					}
				}
			}
			return lastTokensArray;
		}
	}
}
