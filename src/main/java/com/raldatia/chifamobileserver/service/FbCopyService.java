/*
 * Copies selected tables and columns from Firebird databases into the APP_CHIFA.mdb file in the
 * RaldaTia folder by running the external fbcopy program once per table. copyItem starts fbcopy on
 * the common pool, writes one field-list line to its standard input, and completes its future when
 * the process ends. The public copy methods chain notifications onto that future and show them
 * through Platform.runLater, because the callbacks may run off the JavaFX thread. The beneficiary
 * and insured copies record completion flags in MyParametre, and copyDataFromOldDatabases reads
 * the beneficiary flag to skip a copy already done.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyParametre;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import org.controlsfx.control.Notifications;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FbCopyService {

	/**
	 * Field-list line for fbcopy: the table name sits between "#T:" and the next colon, followed
	 * by quoted column names separated by commas and closed by ":::" and a newline. The other
	 * constants follow the same layout.
	 */
	public static final String BENEFICIAIRE_FIELDS_TO_COPY =
			"#T:BENEFICIAIRE:\"NOM\",\"NOM_ASSURE\",\"NO_ASSURE\",\"PRENOM\",\"PRENOM_ASSURE\",\"RANG_AD\":::\n";
	private static String ENTETEFACT_FIELDS_TO_COPY = "#T:ENTETEFACT:\"N_FACTURE\",\"N_BOURDEREAU\",\"DATE_FACTURE\",\"DATE_SOIN\",\"MONT_OFF\",\"MONT_ASS\",\"MONT_FACT\",\"MT_MAJ\",\"TYPE_MAJ\",\"CODEAFFECT\",\"SPECIALITE\",\"N_ASSURE\",\"RANG_AD\",\"RISQUE\",\"TYPE_SIGNATURE\",\"VERIF_FACT\",\"MOTIF_MED\",\"NAT_REMB\",\"TAUX_REMB\",\"CENTRE\":::\n";
	private static String DETAIL_FACT_FIELDS_TO_COPY = "#T:\"DETAIL_FACT\":\"N_FACTURE\",\"N_ENREGISTREMENT\",\"QUANT\",\"PRIX\",\"MONT\",\"MONT_ASS\",\"MONT_PHARM\",\"DUREE_TRAIT\",\"REMB\",\"LOCAL\",\"APPLIC_TR\",\"MAJ_SUB\",\"MAJ_LOCAL\",\"TS\":::\n";
	private static String BOR_FIELDS_TO_COPY = "#T:BOR:\"NUM\",\"CENTRE\",\"DATE_GEN\",\"DATE_EXTRACT\",\"ETAT\":::\n";
	/**
	 * getLocalGdbPath joins this name to the Chifa1 database folder to find the source of the
	 * insured copy.
	 */
	private final String LOCAL_GDB_FILENAME = "LOCAL.GDB";

	@Autowired
	private AppChifaMdbService appChifaMdbService;
	@Autowired
	private LocalGdbService localGdbService;

	/**
	 * Starts the BENEFICIAIRE copy and returns at once. When withAssure is true, the insured copy
	 * starts afterwards whether the beneficiary copy succeeded or failed.
	 */
	public void copyBeneficiaire(boolean withAssure) {
		// The whole path is upper-cased first so the STOCK.MDB replacement matches any case; for
		// example "C:\Chifa\stock.mdb" becomes "C:\CHIFA\OFFICINE.GDB". A path without that name
		// is passed on only upper-cased.
		String officineDBPath = MyParametre.getChifa2DatabasePath().toUpperCase().replace("STOCK.MDB", "OFFICINE.GDB");

		CompletableFuture<Void> copyBeneficiaireFuture = copyItem(officineDBPath,
				BENEFICIAIRE_FIELDS_TO_COPY);

		copyBeneficiaireFuture.thenRun(() -> {
			// The flag is set only on success, so after a failure copyDataFromOldDatabases starts
			// the copy again on a later call.
			MyParametre.markAsBeneficiaireCopied();

			if (withAssure)
				copyAssure();

			Platform.runLater(() -> Notifications.create()
					.title("Copie des bénéficiaires")
					.text("La copie des bénéficiaires est terminée.")
					.showInformation());
			System.out.println("La copie des bénéficiaires est terminée.");
		}).exceptionally(throwable -> {
			// exceptionally is chained after thenRun, so it also receives an exception thrown
			// inside the success block, not only a failed fbcopy run.
			if (withAssure)
				copyAssure();

			Platform.runLater(() -> Notifications.create()
					.title("Copie des bénéficiaires")
					.text("Une erreur est survenue lors de la copie des bénéficiaires.")
					.showError());
			return null;
		});
	}

	/**
	 * Proceeds only when emptyAssureRowsWhereNoPhoneNumbersNorNote returns true. The source is
	 * LOCAL.GDB beside the Chifa1 database, and only the columns chosen by getAssureFieldsToCopy
	 * are copied.
	 */
	public void copyAssure() {
		if (appChifaMdbService.emptyAssureRowsWhereNoPhoneNumbersNorNote()) {
			String localGdbPath = getLocalGdbPath(MyParametre.getChifa1DatabasePath());

			try {
				String assureFieldsToCopy = getAssureFieldsToCopy();

				CompletableFuture<Void> copyAssureFuture = copyItem(localGdbPath,
						assureFieldsToCopy);

				copyAssureFuture.thenRun(() -> {
					MyParametre.markAsAssureCopied();

					Platform.runLater(() -> Notifications.create()
							.title("Copie des assurés")
							.text("La copie des assurés est terminée.")
							.showInformation());
					System.out.println("La copie des assurés est terminée.");
				}).exceptionally(throwable -> {
					Platform.runLater(() -> Notifications.create()
							.title("Copie des assurés")
							.text("Une erreur est survenue lors de la copie des assurés.")
							.showError());
					return null;
				});
			} catch (RuntimeException e) {
				Platform.runLater(() -> Notifications.create()
						.title("Copie des assurés")
						.text(e.getMessage())
						.showError());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds the ASSURE field-list line from the columns localGdbService reports, keeping only
	 * N_ASSURE, RANG_AD, PHONE1, PHONE2, NOTE and FAVORIE in the reported order. For
	 * ["NOM","N_ASSURE","PHONE1"] it returns "#T:ASSURE:"N_ASSURE","PHONE1":::" plus a newline.
	 */
	private String getAssureFieldsToCopy() throws RuntimeException {
		List<String> fields = localGdbService.getAssureFields();

		StringBuilder fieldsToCopy = new StringBuilder("#T:ASSURE:");

		for (String field : fields) {
			if (field.equals("N_ASSURE") || field.equals("RANG_AD") || field.equals("PHONE1")
					|| field.equals("PHONE2") || field.equals("NOTE") || field.equals("FAVORIE"))
				fieldsToCopy.append("\"")
						.append(field)
						.append("\",");
		}

		// Removes the comma after the last kept column. When no column is kept, it removes the
		// colon after ASSURE instead, giving "#T:ASSURE:::".
		fieldsToCopy.deleteCharAt(fieldsToCopy.length() - 1);

		return fieldsToCopy.append(":::\n")
				.toString();
	}

	/**
	 * Starts only the beneficiary copy, without the insured copy, and only while MyParametre has
	 * not recorded it as done.
	 */
	public void copyDataFromOldDatabases() {
		boolean isBeneficiaire = MyParametre.isBeneficiaireCopied();

		if (!isBeneficiaire) {
			copyBeneficiaire(false);
		}
	}


	/**
	 * For "C:\Chifa\data.gdb" this returns "C:\Chifa\LOCAL.GDB". A null path gives "", and a path
	 * with no parent folder gives plain "LOCAL.GDB".
	 */
	private String getLocalGdbPath(String path) {
		if (path == null) return "";
		File file = new File(path);
		return new File(file.getParent(), LOCAL_GDB_FILENAME).toString();
	}

	/**
	 * The task runs on the common pool. The future completes once fbcopy exits with code 0. Another
	 * exit code, IO and interrupt errors complete it exceptionally, wrapped in RuntimeException.
	 */
	public CompletableFuture<Void> copyItem(String fromDatabasePath, String tableAndFieldsToCopy) {
		// The target APP_CHIFA.mdb path is read on the calling thread, while the fbcopy path is
		// read inside the task.
		String appChifaMdbPath = MyParametre.getRaldaTiaPath()
				.concat("/APP_CHIFA.mdb");

		return CompletableFuture.runAsync(() -> {
			String fbcopyPath = MyParametre.getRaldaTiaPath()
					.concat("/fbcopy.exe");

			try {
				// fbcopy receives "CK", then the connection string for fromDatabasePath, then the
				// one for APP_CHIFA.mdb, each as a separate argument.
				ProcessBuilder pb = new ProcessBuilder(fbcopyPath, "CK",
						"sysdba:masterkey@localhost:" + fromDatabasePath, "sysdba:masterkey@localhost:" + appChifaMdbPath);

				// Its progress and error output is not read, so it is discarded: a full pipe would
				// block fbcopy and waitFor with it.
				pb.redirectErrorStream(true);
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
				Process process = pb.start();

				// fbcopy reads the table and field list from its standard input
				try (OutputStream os = process.getOutputStream()) {
					os.write(tableAndFieldsToCopy.getBytes());
					os.flush();
				}

				// waitFor holds the pool thread until fbcopy ends. A nonzero code becomes an
				// IOException so it takes the same wrapping path as I/O errors.
				if (process.waitFor() != 0) {
					throw new IOException("fbcopy exited with code " + process.exitValue());
				}
			} catch (IOException | InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Copies ENTETEFACT from the Chifa1 path as given, not from a derived path. Unlike the
	 * beneficiary and insured copies, it records no flag, so each call copies again.
	 */
	public void copyFacture() {
		String officineDBPath = MyParametre.getChifa1DatabasePath();

		CompletableFuture<Void> copyFactureFuture = copyItem(officineDBPath,
				ENTETEFACT_FIELDS_TO_COPY);

		copyFactureFuture.thenRun(() -> {
			Platform.runLater(() -> Notifications.create()
					.title("Copie des factures")
					.text("La copie des factures est terminée.")
					.showInformation());
			System.out.println("La copie des factures est terminée.");
		}).exceptionally(throwable -> {
			Platform.runLater(() -> Notifications.create()
					.title("Copie des factures")
					.text("Une erreur est survenue lors de la copie des factures.")
					.showError());
			return null;
		});
	}

	/**
	 * Follows the same pattern as copyFacture for DETAIL_FACT, whose table name is quoted in its
	 * field-list line.
	 */
	public void copyDetailFact() {
		String officineDBPath = MyParametre.getChifa1DatabasePath();

		CompletableFuture<Void> copyDetailFactureFuture = copyItem(officineDBPath,
				DETAIL_FACT_FIELDS_TO_COPY);

		copyDetailFactureFuture.thenRun(() -> {
			Platform.runLater(() -> Notifications.create()
					.title("Copie des détails de factures")
					.text("La copie des détails de factures est terminée.")
					.showInformation());
			System.out.println("La copie des détails de factures est terminée.");
		}).exceptionally(throwable -> {
			Platform.runLater(() -> Notifications.create()
					.title("Copie des détails de factures")
					.text("Une erreur est survenue lors de la copie des détails de factures.")
					.showError());
			return null;
		});
	}

	/**
	 * Follows the same pattern as copyFacture for the BOR table.
	 */
	public void copyBor() {
		String officineDBPath = MyParametre.getChifa1DatabasePath();

		CompletableFuture<Void> copyBordereauFuture = copyItem(officineDBPath,
				BOR_FIELDS_TO_COPY);

		copyBordereauFuture.thenRun(() -> {
			Platform.runLater(() -> Notifications.create()
					.title("Copie des bordereaux")
					.text("La copie des bordereaux est terminée.")
					.showInformation());
			System.out.println("La copie des bordereaux est terminée.");
		}).exceptionally(throwable -> {
			Platform.runLater(() -> Notifications.create()
					.title("Copie des bordereaux")
					.text("Une erreur est survenue lors de la copie des bordereaux.")
					.showError());
			return null;
		});
	}
}
