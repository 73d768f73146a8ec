package bme.database.adapters;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Build;
import biz.velrilix.budgetlib.R;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentType;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.PermanentValues;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.Transactions;
import bme.service.currency.ExchangeRatesUpdater;
import bme.service.currency.RatesReaderBitpayBTC;
import bme.service.currency.RatesReaderRu;
import bme.service.jobs.Scheduler;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZFiles;
import bme.utils.io.BZProfiles;
import bme.utils.io.BZWebDAV;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Opens the "applicationdata" database, builds and migrates its schema, seeds the default rows,
 * and makes encrypted backup copies of the database file for WebDAV or Dropbox.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
  Context mContext;

  /**
   * Applies the schema change for exactly one version. Missing numbers such as 67 or 79 fall to
   * default and do nothing. A new migration needs its own case here, and 286 in onCreate must be
   * raised to reach it.
   */
  private void applyDatabaseMetadataVersion(SQLiteDatabase db, int version) {
    switch (version) {
      case 65:
        applyDatabaseVersion65(db);
        break;
      case 66:
        applyDatabaseVersion66(db);
        break;
      case 68:
        applyDatabaseVersion68(db);
        break;
      case 69:
        applyDatabaseVersion69(db);
        break;
      case 70:
        applyDatabaseVersion70(db);
        break;
      case 71:
        applyDatabaseVersion71(db);
        break;
      case 72:
        applyDatabaseVersion72(db);
        break;
      case 73:
        applyDatabaseVersion73(db);
        break;
      case 74:
        applyDatabaseVersion74(db);
        break;
      case 75:
        applyDatabaseVersion75(db);
        break;
      case 76:
        applyDatabaseVersion76(db);
        break;
      case 77:
        applyDatabaseVersion77(db);
        break;
      case 78:
        applyDatabaseVersion78(db);
        break;
      case 80:
        applyDatabaseVersion80(db);
        break;
      case 83:
        applyDatabaseVersion83(db);
        break;
      case 84:
        applyDatabaseVersion84(db);
        break;
      case 86:
        applyDatabaseVersion86(db);
        break;
      case 87:
        applyDatabaseVersion87(db);
        break;
      case 93:
        applyDatabaseVersion93(db);
        break;
      case 94:
        applyDatabaseVersion94(db);
        break;
      case 96:
        applyDatabaseVersion96(db);
        break;
      case 97:
        applyDatabaseVersion97(db);
        break;
      case 98:
        applyDatabaseVersion98(db);
        break;
      case 99:
        applyDatabaseVersion99(db);
        break;
      case 100:
        applyDatabaseVersion100(db);
        break;
      case 101:
        applyDatabaseVersion101(db);
        break;
      case 102:
        applyDatabaseVersion102(db);
        break;
      case 103:
        applyDatabaseVersion103(db);
        break;
      case 104:
        applyDatabaseVersion104(db);
        break;
      case 105:
        applyDatabaseVersion105(db);
        break;
      case 106:
        applyDatabaseVersion106(db);
        break;
      case 107:
        applyDatabaseVersion107(db);
        break;
      case 111:
        applyDatabaseVersion111(db);
        break;
      case 112:
        applyDatabaseVersion112(db);
        break;
      case 113:
        applyDatabaseVersion113(db);
        break;
      case 114:
        applyDatabaseVersion114(db);
        break;
      case 115:
        applyDatabaseVersion115(db);
        break;
      case 116:
        applyDatabaseVersion116(db);
        break;
      case 117:
        applyDatabaseVersion117(db);
        break;
      case 119:
        applyDatabaseVersion119(db);
        break;
      case 120:
        applyDatabaseVersion120(db);
        break;
      case 121:
        applyDatabaseVersion121(db);
        break;
      case 122:
        applyDatabaseVersion122(db);
        break;
      case 132:
        applyDatabaseVersion132(db);
        break;
      case 133:
        applyDatabaseVersion133(db);
        break;
      case 134:
        applyDatabaseVersion134(db);
        break;
      case 135:
        applyDatabaseVersion135(db);
        break;
      case 136:
        applyDatabaseVersion136(db);
        break;
      case 137:
        applyDatabaseVersion137(db);
        break;
      case 138:
        applyDatabaseVersion138(db);
        break;
      case 139:
        applyDatabaseVersion139(db);
        break;
      case 140:
        applyDatabaseVersion140(db);
        break;
      case 141:
        applyDatabaseVersion141(db);
        break;
      case 142:
        applyDatabaseVersion142(db);
        break;
      case 143:
        applyDatabaseVersion143(db);
        break;
      case 146:
        applyDatabaseVersion146(db);
        break;
      case 149:
        applyDatabaseVersion149(db);
        break;
      case 150:
        applyDatabaseVersion150(db);
        break;
      case 151:
        applyDatabaseVersion151(db);
        break;
      case 152:
        applyDatabaseVersion152(db);
        break;
      case 153:
        applyDatabaseVersion153(db);
        break;
      case 154:
        applyDatabaseVersion154(db);
        break;
      case 155:
        applyDatabaseVersion155(db);
        break;
      case 156:
        applyDatabaseVersion156(db);
        break;
      case 157:
        applyDatabaseVersion157(db);
        break;
      case 158:
        applyDatabaseVersion158(db);
        break;
      case 159:
        applyDatabaseVersion159(db);
        break;
      case 160:
        applyDatabaseVersion160(db);
        break;
      case 161:
        applyDatabaseVersion161(db);
        break;
      case 163:
        applyDatabaseVersion163(db);
        break;
      case 164:
        applyDatabaseVersion164(db);
        break;
      case 165:
        applyDatabaseVersion165(db);
        break;
      case 166:
        applyDatabaseVersion166(db);
        break;
      case 167:
        applyDatabaseVersion167(db);
        break;
      case 168:
        applyDatabaseVersion168(db);
        break;
      case 169:
        applyDatabaseVersion169(db);
        break;
      case 170:
        applyDatabaseVersion170(db);
        break;
      case 171:
        applyDatabaseVersion171(db);
        break;
      case 172:
        applyDatabaseVersion172(db);
        break;
      case 173:
        applyDatabaseVersion173(db);
        break;
      case 174:
        applyDatabaseVersion174(db);
        break;
      case 175:
        applyDatabaseVersion175(db);
        break;
      case 176:
        applyDatabaseVersion176(db);
        break;
      case 177:
        applyDatabaseVersion177(db);
        break;
      case 178:
        applyDatabaseVersion178(db);
        break;
      case 179:
        applyDatabaseVersion179(db);
        break;
      case 181:
        applyDatabaseVersion181(db);
        break;
      case 183:
        applyDatabaseVersion183(db);
        break;
      case 184:
        applyDatabaseVersion184(db);
        break;
      case 187:
        applyDatabaseVersion187(db);
        break;
      case 188:
        applyDatabaseVersion188(db);
        break;
      case 189:
        applyDatabaseVersion189(db);
        break;
      case 190:
        applyDatabaseVersion190(db);
        break;
      case 191:
        applyDatabaseVersion191(db);
        break;
      case 192:
        applyDatabaseVersion192(db);
        break;
      case 193:
        applyDatabaseVersion193(db);
        break;
      case 194:
        applyDatabaseVersion194(db);
        break;
      case 196:
        applyDatabaseVersion196(db);
        break;
      case 197:
        applyDatabaseVersion197(db);
        break;
      case 198:
        applyDatabaseVersion198(db);
        break;
      case 199:
        applyDatabaseVersion199(db);
        break;
      case 200:
        applyDatabaseVersion200(db);
        break;
      case 202:
        applyDatabaseVersion202(db);
        break;
      case 203:
        applyDatabaseVersion203(db);
        break;
      case 204:
        applyDatabaseVersion204(db);
        break;
      case 205:
        applyDatabaseVersion205(db);
        break;
      case 206:
        applyDatabaseVersion206(db);
        break;
      case 207:
        applyDatabaseVersion207(db);
        break;
      case 208:
        applyDatabaseVersion208(db);
        break;
      case 209:
        applyDatabaseVersion209(db);
        break;
      case 213:
        applyDatabaseVersion213(db);
        break;
      case 214:
        applyDatabaseVersion214(db);
        break;
      case 215:
        applyDatabaseVersion215(db);
        break;
      case 216:
        applyDatabaseVersion216(db);
        break;
      case 217:
        applyDatabaseVersion217(db);
        break;
      case 218:
        applyDatabaseVersion218(db);
        break;
      case 219:
        applyDatabaseVersion219(db);
        break;
      case 220:
        applyDatabaseVersion220(db);
        break;
      case 221:
        applyDatabaseVersion221(db);
        break;
      case 222:
        applyDatabaseVersion222(db);
        break;
      case 223:
        applyDatabaseVersion223(db);
        break;
      case 224:
        applyDatabaseVersion224(db);
        break;
      case 226:
        applyDatabaseVersion226(db);
        break;
      case 227:
        applyDatabaseVersion227(db);
        break;
      case 228:
        applyDatabaseVersion228(db);
        break;
      case 229:
        applyDatabaseVersion229(db);
        break;
      case 230:
        applyDatabaseVersion230(db);
        break;
      case 232:
        applyDatabaseVersion232(db);
        break;
      case 233:
        applyDatabaseVersion233(db);
        break;
      case 234:
        applyDatabaseVersion234(db);
        break;
      case 235:
        applyDatabaseVersion235(db);
        break;
      case 236:
        applyDatabaseVersion236(db);
        break;
      case 237:
        applyDatabaseVersion237(db);
        break;
      case 240:
        applyDatabaseVersion240(db);
        break;
      case 245:
        applyDatabaseVersion245(db);
        break;
      case 248:
        applyDatabaseVersion248(db);
        break;
      case 251:
        applyDatabaseVersion251(db);
        break;
      case 252:
        applyDatabaseVersion252(db);
        break;
      case 256:
        applyDatabaseVersion256(db);
        break;
      case 257:
        applyDatabaseVersion257(db);
        break;
      case 258:
        applyDatabaseVersion258(db);
        break;
      case 259:
        applyDatabaseVersion259(db);
        break;
      case 260:
        applyDatabaseVersion260(db);
        break;
      case 261:
        applyDatabaseVersion261(db);
        break;
      case 262:
        applyDatabaseVersion262(db);
        break;
      case 263:
        applyDatabaseVersion263(db);
        break;
      case 272:
        applyDatabaseVersion272(db);
        break;
      case 273:
        applyDatabaseVersion273(db);
        break;
      case 274:
        applyDatabaseVersion274(db);
        break;
      case 275:
        applyDatabaseVersion275(db);
        break;
      case 276:
        applyDatabaseVersion276(db);
        break;
      case 277:
        applyDatabaseVersion277(db);
        break;
      case 278:
        applyDatabaseVersion278(db);
        break;
      case 279:
        applyDatabaseVersion279(db);
        break;
      case 280:
        applyDatabaseVersion280(db);
        break;
      case 281:
        applyDatabaseVersion281(db);
        break;
      case 282:
        applyDatabaseVersion282(db);
        break;
      case 283:
        applyDatabaseVersion283(db);
        break;
      case 284:
        applyDatabaseVersion284(db);
        break;
      case 285:
        applyDatabaseVersion285(db);
        break;
      case 286:
        applyDatabaseVersion286(db);
        break;
      default:
        break;
    }
  }

  /**
   * This is the data step for one version. It is called only after all schema steps in the range
   * have run. Only version 65 has one, so it runs only when the upgrade range includes 65.
   */
  private void applyDatabaseDataVersion(SQLiteDatabase db, int version) {
    switch (version) {
      case 65:
        applyDatabaseDataVersion131(db);
        break;
    }
  }

  /**
   * Every schema step runs first, in ascending version order, and only then every data step. Both
   * loops cover oldVersion+1 through newVersion inclusive. For example, going from 64 to 66 runs
   * schema steps 65 and 66, then data step 65. If oldVersion >= newVersion, nothing runs.
   */
  private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    switch (oldVersion) {
      default:
        for (int i = oldVersion + 1; i <= newVersion; i++) applyDatabaseMetadataVersion(db, i);
        break;
    }

    for (int i = oldVersion + 1; i <= newVersion; i++) applyDatabaseDataVersion(db, i);

  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(new PermanentValues().getCreateTableQuery());

    db.execSQL(new Currencies().getCreateTableQuery());
    db.execSQL(new Budgets().getCreateTableQuery());
    db.execSQL(new BudgetItems().getCreateTableQuery());
    db.execSQL(new Accounts().getCreateTableQuery());
    db.execSQL(new Contractors().getCreateTableQuery());
    db.execSQL(new Projects().getCreateTableQuery());
    db.execSQL(new PermanentTypes().getCreateTableQuery());
    db.execSQL(new PermanentTransactions().getCreateTableQuery());
    db.execSQL(new Transactions().getCreateTableQuery());
    db.execSQL(new SMSTunes().getCreateTableQuery());
    db.execSQL(new Events().getCreateTableQuery());

    createTriggers(db);

    fillDatabase(db);

    // Применяем все миграции, начиная с базовой версии схемы 63
    upgradeDatabase(db, 63, 286);

    fillDatabaseAfterUpgrade(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // At version 63 or below, the database is wiped and every existing row is lost. Above 63 it is
    // migrated in place.
    if (newVersion <= 63) {
      // The first nine drops run in exact reverse of the creation order in onCreate, starting from
      // Transactions and ending at Currencies. Keep the two lists mirrored when adding a table.
      db.execSQL("DROP TABLE IF EXISTS Transactions");
      db.execSQL("DROP TABLE IF EXISTS PermanentTransactions");
      db.execSQL("DROP TABLE IF EXISTS PermanentTypes");
      db.execSQL("DROP TABLE IF EXISTS Projects");
      db.execSQL("DROP TABLE IF EXISTS Contractors");
      db.execSQL("DROP TABLE IF EXISTS Accounts");
      db.execSQL("DROP TABLE IF EXISTS BudgetItems");
      db.execSQL("DROP TABLE IF EXISTS Budgets");
      db.execSQL("DROP TABLE IF EXISTS Currencies");
      db.execSQL("DROP TABLE IF EXISTS SMSTunes");
      db.execSQL("DROP TABLE IF EXISTS PermanentValues");
      db.execSQL("DROP TABLE IF EXISTS Events");
      // This rebuilds through the full onCreate path, including the reseed and the migration to
      // 286.
      onCreate(db);
    } else {
      upgradeDatabase(db, oldVersion, newVersion);
    }
  }

  public void fillDatabase(SQLiteDatabase db) {
    SMSTune smst;

    // Saved first because every seeded account below references this SMS setting.
    smst = new SMSTune(mContext.getString(R.string.init_none)
        , "", "", "", 1, -1);
    smst.save(db);

    ExchangeRatesUpdater ercu = new ExchangeRatesUpdater();

    // Загружаем оба набора курсов; приоритет у BTC, затем ЦБ РФ, иначе EUR
    Currency currency = ercu.loadRatesFromAppResource(db, mContext, new RatesReaderBitpayBTC(null)
        , R.raw.initial_currency_rates_bitpay);
    Currency currencyRu = ercu.loadRatesFromAppResource(db, mContext, new RatesReaderRu(null)
        , R.raw.initial_currency_rates_cbr);
    // An ID of zero or less means the rate file produced no saved currency.
    if (currency.getID() <= 0) {
      if (currencyRu.getID() <= 0)
        currency.findByCode(db, "EUR", false);
      else
        currency = currencyRu;
    }

    // The budget needs a currency with a resolved ID, so it is created after the fallback above.
    Budget budget = new Budget(mContext.getString(R.string.init_budget_name), currency);
    budget.save(db);

    BudgetItem bi = new BudgetItem(mContext.getString(R.string.init_none), null);
    bi.save(db);

    Project project = new Project(mContext.getString(R.string.init_project_none));
    project.save(db);

    Contractor contractor = new Contractor(mContext.getString(R.string.init_contractor_none));
    contractor.save(db);

    // Every object passed to Account is saved above before the accounts are saved. Both accounts
    // share the same budget, currency, SMS setting, project, budget item and contractor, and the
    // same budget item fills all three item slots.
    Account ab1 = new Account(mContext.getString(R.string.init_account_name_01)
        , "", budget, currency, smst
        , project, bi, bi, bi, contractor);
    Account ab2 = new Account(mContext.getString(R.string.init_account_name_02)
        , "", budget, currency, smst
        , project, bi, bi, bi, contractor);
    ab1.setIcon(mContext.getString(R.string.fa_credit_card));
    // The colour strings are ARGB with alpha FF, so both icons are fully opaque.
    ab1.setIconColor(Color.parseColor("#FF7E57C2"));
    ab1.save(db);
    ab2.setIcon(mContext.getString(R.string.fa_money));
    ab2.setIconColor(Color.parseColor("#FF66BB6A"));
    ab2.save(db);

    PermanentType pt;

    // The second argument counts days and the third counts months. One-time is 0/0, weekly is 7
    // days, and quarterly is 3 months.
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_one_time), 0, 0);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_day), 1, 0);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_week), 7, 0);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_mounth), 0, 1);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_every_quarter), 0, 3);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_semiannual), 0, 6);
    pt.save(db);
    pt = new PermanentType(mContext.getString(R.string.init_permanent_type_annual), 0, 12);
    pt.save(db);
  }

  private void fillDatabaseAfterUpgrade(SQLiteDatabase db) {
    // Jobs are scheduled only on Android N (API 24) and later. On older versions this does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Profile profile = BZProfiles.getActiveProfile(db);
      Scheduler.scheduleOrCancelJobs(mContext, profile, false);
    }
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    SQLiteDatabase db = super.getWritableDatabase();
    if (!db.isReadOnly()) {
      // Включаем поддержку внешних ключей
      db.execSQL("PRAGMA foreign_keys=ON;");
    }
    return db;
  }

  public static boolean removeDatabase(Context context) {
    // This name must match the one used by the backup methods below.
    return context.deleteDatabase("applicationdata");
  }

  /**
   * Downloads into a separate file next to the live database and returns its absolute path. The
   * path is returned even when the stream could not be opened or the download failed, so the file
   * may be missing, empty or partial. A leading slash is added to dropboxPath.
   */
  public static String loadDbFromDropbox(Context context, String token, String dropboxPath) {
    String dbname = "applicationdata-tmp-dbox";
    File databasefile = context.getDatabasePath(dbname);
    String fullPath = databasefile.getAbsolutePath();

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(databasefile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      Event.write(context, e);
    }

    if (fos != null) {
      DbxClientV2 client = BZDropbox.getClient(token);
      try {
        client.files().download("/".concat(dropboxPath)).download(fos);
      } catch (DbxException e) {
        e.printStackTrace();
        Event.write(context, e);
      } catch (IOException e) {
        e.printStackTrace();
        Event.write(context, e);
      }
    }

    return fullPath;
  }

  /**
   * Returns true only when an export file exists and BZWebDAV.saveFile reports success.
   */
  public static boolean backupDbToWebDAV(Context context, boolean addDate, String profileName
    , String keyPass) {
    // Runs before the database file is copied.
    beforeBackupDb(context);

    boolean result = false;

    String packageName = context.getPackageName();
    File databasefile = context.getDatabasePath("applicationdata");
    // The export file is placed in the databases directory beside the live database, under a name
    // built from the package name, profile name and, optionally, the date.
    File exportfile = context.getDatabasePath(getBackupFileName(packageName, addDate, profileName));

    try {
      // The copy is encrypted with keyPass. Every failure is logged and swallowed, and the result
      // is then decided by whether the export file exists.
      BZFiles.copyFile(databasefile, exportfile, keyPass, Cipher.ENCRYPT_MODE);
    } catch (IOException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      Event.write(context, e);
    }

    if (exportfile.exists()) {

      result = BZWebDAV.saveFile(context, exportfile);

      // The temporary export is deleted whether or not the upload succeeded.
      exportfile.delete();
    }

    return result;
  }

  /**
   * Returns true only when the export file exists, can be opened, a client is available and the
   * upload completes. Any failure along that chain resets the result to false.
   */
  public static boolean backupDbToDropbox(Context context, String token, boolean addDate
    , String profileName, String keyPass) {
    beforeBackupDb(context);

    boolean result = false;

    String packageName = context.getPackageName();
    File databasefile = context.getDatabasePath("applicationdata");
    String fileName = getBackupFileName(packageName, addDate, profileName);
    File exportfile = context.getDatabasePath(fileName);

    try {
      BZFiles.copyFile(databasefile, exportfile, keyPass, Cipher.ENCRYPT_MODE);
    } catch (IOException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
      Event.write(context, e);
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      Event.write(context, e);
    }

    if (exportfile.exists()) {

      // This is provisionally true. Each later failure sets it back to false.
      result = true;

      FileInputStream fis = null;
      try {
        fis = new FileInputStream(exportfile);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        Event.write(context, e);
      }

      if (fis != null) {
        DbxClientV2 client = BZDropbox.getClient(token);
        if (client != null) {
          try {
            // Uploads to the Dropbox root under the same file name as the local export.
            client.files().uploadBuilder("/" + fileName).uploadAndFinish(fis);
          } catch (DbxException e) {
            e.printStackTrace();
            Event.write(context, e);
            result = false;
          } catch (IOException e) {
            e.printStackTrace();
            Event.write(context, e);
            result = false;
          }
        } else
          result = false;
      } else
        result = false;

      // The encrypted export is removed whether or not the upload succeeded.
      exportfile.delete();
    }

    return result;
  }
}
