package com.elnoza.license;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Command-line tool. It asks for a product, an email pattern and dates, then writes a license file
 * signed with the private key named by the first argument.
 */
public class LicenseGenerator {

	public LicenseGenerator() {
		// Sorting the shared static array again is harmless; main sorts it too, and both give the
		// same order.
		Arrays.sort(products);
	}

	private static final String[] products = { "rmx_toolkit", "rmx_statistics", "rmx_adv_reporting", "rmx_in_database", "rmx_solr_3",
			"rmx_webautomation", "rmx_webapp_builder" };

	public static void main(String[] args) throws FileNotFoundException, IOException, GeneralSecurityException {
		// Create Scanner Object (Get user input)
		try (Scanner userInput = new Scanner(System.in);) {

			// Output all available products (Sorted alphabetically)
			System.out.println("Available products:");
			// Sorted before printing so the 1-based numbers shown match the indices used below.
			Arrays.sort(products);
			for (int i = 1; i <= products.length; i++) {
				System.out.println(i + ": " + products[i - 1]);
			}

			// Read user inputs (Select product for which this key should be generated)
			System.out.println("Please enter the number or name of the product you want to create a key for:");
			String productName = userInput.nextLine();
			// if the input is a number, use it as index into the product list
			try {
				// Numbers are 1-based. Non-numeric input is kept as typed and becomes the product
				// pattern of the license.
				productName = products[Integer.valueOf(productName) - 1];
			}catch (NumberFormatException ex) {
				// do nothing, its actually a string
			}
			// Read user inputs (E-Mail address) valid formats: [Regular Expression] e.g. .*@company.example
			System.out.println("Please enter a regular expression matching the email address of the licensee:");
			String emailAddress = userInput.nextLine();


			// Read user inputs (License start date)
			LocalDate today = LocalDate.now();
			String todayString = License.DATE_FORMAT.format(today);
			System.out.println("Please enter a data as start of the validity period in the format yyyy-mm-dd. Empty will take today (" + todayString + ")");

			String startDate = null;
			boolean correctInput = false;

			while (!correctInput) {
				try {
					startDate = userInput.nextLine();
					if (startDate.trim().equals("")) {
						startDate = todayString;
					}
					License.DATE_FORMAT.parse(startDate);
					correctInput = true;
				} catch (DateTimeParseException ex) {
					System.out.println("Invalid Date Format. Please enter correct format.");
				}
			}


			// Read user inputs (License end date)
			LocalDate nextYear = today.withDayOfMonth(1).plusYears(1).plusMonths(1).minusDays(1);

			String nextYearString = License.DATE_FORMAT.format(nextYear);
			System.out.println("Please enter a data as end of the validity period in the format yyyy-mm-dd.\n"
					+ " - Empty will assume a validity period of one year until  (" + nextYearString + ")\n" + " - To create a perpetual license, enter -");

			String endDate = null;
			correctInput = false;

			while (!correctInput) {
				try {
					endDate = userInput.nextLine();
					// to create a license valid for ever you need the value 0001-01-01 in the license file
					if (endDate.trim().equals("-")) {
						// The perpetual marker parses as a valid date, so it passes the format
						// check below.
						endDate = License.DATE_PERPETUAL_STRING;
					}
					// if nothing is input, use default value (end of the current month one year later)
					if (endDate.trim().equals("")) {
						endDate = nextYearString;
					}

					License.DATE_FORMAT.parse(endDate);
					correctInput = true;
				} catch (DateTimeParseException ex) {
					System.out.println("Invalid Date Format. Please enter correct format.");
				}
			}

			System.out.println(
					"Please enter a data as end of the maintenance period in the format yyyy-mm-dd.\n" + " - Empty will assume a maintenance period eqaul to "
							+ " until  (" + endDate + ")");

			String maintenanceEdDate = null;
			correctInput = false;

			while (!correctInput) {
				try {
					maintenanceEdDate = userInput.nextLine();
					// if nothing is input, use the end of the validity period
					if (maintenanceEdDate.trim().equals("")) {
						// Empty input copies endDate, which is the perpetual marker when "-" was
						// entered.
						maintenanceEdDate = endDate;
					}

					License.DATE_FORMAT.parse(maintenanceEdDate);
					correctInput = true;
				} catch (DateTimeParseException ex) {
					System.out.println("Invalid Date Format. Please enter correct format.");
				}
			}

			// The file name describes the details of the license.
			String fileName = productName.replaceAll("\\.\\*", "any").replaceAll("\\|", " and ") + " - ";
			fileName += emailAddress.replaceAll("\\.\\*@", "Company License for ").replaceAll("@", " at ").replaceAll("\\.\\*", "Demo License");
			fileName += " with validity of " + startDate + " to " + endDate + " and maintenance until " + maintenanceEdDate + ".license";

			License license = new License(startDate, endDate, maintenanceEdDate, emailAddress, productName);

			// The program requires the private key file path as its first argument.
			String privateKeyFileName = args[0];

			FileInputStream privateKeyInputStream = new FileInputStream(privateKeyFileName);
			license.writeLicense(privateKeyInputStream, new FileOutputStream("./" + fileName));

		}
	}



	/**
	 * Creates a license and writes it to the target stream.
	 * 
	 * @param productName
	 * @param emailLicensee
	 * @param startDate
	 * @param endDateSupport
	 * @param endDateLicense
	 * @param privateKeyStream
	 * @param targetStream
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static void generateLicense(String productName, String emailLicensee, LocalDate startDate, LocalDate endDateSupport, LocalDate endDateLicense,
			InputStream privateKeyStream, OutputStream targetStream) throws IOException, GeneralSecurityException {

		DateTimeFormatter dateFormat = License.DATE_FORMAT;
		// Argument order differs from the parameters: endDateSupport becomes the maintenance end
		// and endDateLicense the validity end.
		License license = new License(dateFormat.format(startDate), dateFormat.format(endDateLicense), dateFormat.format(endDateSupport), emailLicensee,
				productName);
		license.writeLicense(privateKeyStream, targetStream);
	}
}
