package bme.database.adapters;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import biz.velrilix.budgetlib.R;
import bme.database.sqlexchange.Node;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlexchange.Scope;
import bme.database.sqlexchange.Scopes;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.ExchangeRatesSource;
import bme.database.sqlobjects.PermanentTransactionDetails;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.TransactionDetails;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Units;
import bme.service.currency.BaseRatesReader;
import bme.service.currency.ExchangeRatesUpdater;

/**
 * Each applyDatabaseVersionN method brings the schema and data up to version N. ALTER and CREATE
 * INDEX steps swallow their errors, so a step can run again on a database that already has it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used for translated initial names, raw resources and the package name. It must be set before
     * any migration runs.
     */
    Context mContext;

    private void applyDatabaseVersion152(SQLiteDatabase db) {
        try {
            // Each ALTER is wrapped on its own. If the column already exists, SQLite throws and
            // only that step is skipped, so a repeated run still adds the remaining columns.
            db.execSQL(
                    " ALTER TABLE BudgetTypes  ADD COLUMN BudgetTypes_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE BudgetTypes  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE BudgetItems  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Contractors  ADD COLUMN Contractors_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Contractors  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Projects  ADD COLUMN Projects_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Projects  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Units  ADD COLUMN Units_UUID TEXT "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Units  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Transactions  ADD COLUMN Transactions_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Transactions  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE TransactionDetails  ADD COLUMN TransactionDetails_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE TransactionDetails  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactions  ADD COLUMN PermanentTransactions_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactions  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactions  ADD COLUMN PermanentTransactions_TriggersOn INTEGER "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactionDetails  ADD COLUMN PermanentTransactionDetails_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactionDetails  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE PermanentTransactionDetails  ADD COLUMN PermanentTransactionDetails_TriggersOn INTEGER "
            );
        } catch (Exception ex) {
        }

        // The order of these five updates decides the result. Name prefixes run first and only for
        // non-eliminable items. Rows where both flags are still NULL become both 1, and any flag
        // left NULL becomes 0. For example, a non-eliminable "5..." item ends with IsIncome 1 and
        // IsOutcome 0, while an eliminable item ends with both 1.
        try {
            db.execSQL(
                    " ALTER TABLE Accounts  ADD COLUMN Accounts_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Accounts  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Currencies  ADD COLUMN Currencies_UUID TEXT"
            );
        } catch (Exception ex) {
        }

        try {
            db.execSQL(
                    " ALTER TABLE Currencies  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes    "
            );
        } catch (Exception ex) {
        }

        PermanentTransactions permanentTransactions = new PermanentTransactions();
        PermanentTransactionDetails permanentTransactionsDetail = new PermanentTransactionDetails();

        // роняем триггера для генерации уид
        permanentTransactions.dropTriggers(db);
        permanentTransactionsDetail.dropTriggers(db);

        // Создаем скоуп группы на все записи
        Scope scope = new Scope(mContext.getString(R.string.init_scope_no_restrictions));
        scope.save(db);

        // Создаем узел этого приложения
        Node node;

        // The local node must be saved before the updates, because its generated ID is written
        // into Nodes_ID of every existing row.
        node = new Node(mContext.getString(R.string.init_node_this));
        node.generateCode();
        node.setIsLocal(true);
        node.save(db);

        // дозаполнение данных для имеющихся строк где нет уид

        String thisNodeID = String.valueOf(node.getID());

        // These updates have no WHERE, so every existing row gets a new UUID and the local node
        // ID. randomblob is evaluated per row, giving each row its own 32-character hex value.
        db.execSQL(
                " UPDATE BudgetTypes SET  "
                        + "\tBudgetTypes_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE BudgetItems SET  "
                        + "\tBudgetItems_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Contractors SET  "
                        + "\tContractors_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Projects SET  "
                        + "\tProjects_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Units SET  "
                        + "\tUnits_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Transactions SET  "
                        + "\tTransactions_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE TransactionDetails SET  "
                        + "\tTransactionDetails_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE PermanentTransactions SET  "
                        + "\tPermanentTransactions_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE PermanentTransactionDetails SET  "
                        + "\tPermanentTransactionDetails_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Accounts SET  "
                        + "\tAccounts_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        db.execSQL(
                " UPDATE Currencies SET  "
                        + "\tCurrencies_UUID = hex(randomblob(16)),"
                        + "\t\tNodes_ID = " + thisNodeID);

        // добавляем триггера на генерацию уид

        permanentTransactions.createTriggers(db);
        permanentTransactionsDetail.createTriggers(db);

        BudgetTypes budgetType = new BudgetTypes();
        budgetType.createTriggers(db);

        BudgetItems budgetItem = new BudgetItems();
        budgetItem.createTriggers(db);

        Contractors contractor = new Contractors();
        contractor.createTriggers(db);

        Projects project = new Projects();
        project.createTriggers(db);

        Units unit = new Units();
        unit.createTriggers(db);

        Transactions transaction = new Transactions();
        transaction.createTriggers(db);

        TransactionDetails transactionsDetail = new TransactionDetails();
        transactionsDetail.createTriggers(db);

        Accounts accountsSet = new Accounts();
        accountsSet.createTriggers(db);

        Currencies currency = new Currencies();
        currency.createTriggers(db);

    }

    private void applyDatabaseVersion153(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE PermanentTypes  ADD COLUMN PermanentTypes_UUID TEXT");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE PermanentTypes  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes");
        } catch (Exception ignored) {
        }

        PermanentTypes permanentType;
        permanentType = new PermanentTypes();

        // Rows take the node flagged as local. If several are flagged, LIMIT 1 picks one. If none
        // is flagged, the subquery yields NULL and Nodes_ID stays NULL.
        db.execSQL(" UPDATE PermanentTypes SET  "
                + "\tPermanentTypes_UUID = hex(randomblob(16)),"
                + "\t\tNodes_ID = (SELECT ND.Nodes_ID FROM Nodes ND WHERE ND.Nodes_IsLocal = 1 LIMIT 1)");

        permanentType.createTriggers(db);
    }

    private void applyDatabaseVersion154(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Nodes  ADD COLUMN DefaultPermanentTypes_ID INTEGER REFERENCES PermanentTypes");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion155(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_UUID TEXT");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN Nodes_ID INTEGER REFERENCES Nodes");
        } catch (Exception ignored) {
        }

        SMSTunes smsTunes;
        smsTunes = new SMSTunes();

        // Same local-node lookup as for PermanentTypes. Nodes_ID is NULL if no node is flagged
        // local.
        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_UUID = hex(randomblob(16)),"
                + "\t\tNodes_ID = (SELECT ND.Nodes_ID FROM Nodes ND WHERE ND.Nodes_IsLocal = 1 LIMIT 1)");

        smsTunes.createTriggers(db);

        try {
            db.execSQL(" ALTER TABLE Nodes  ADD COLUMN DefaultSMSTunes_ID INTEGER REFERENCES SMSTunes");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion156(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Profiles  ADD COLUMN Profiles_UseDataExchange INTEGER");
        } catch (Exception ignored) {
        }

        try {
            // Existing profiles start with data exchange off. Errors are swallowed like the ALTER
            // above.
            db.execSQL(" UPDATE Profiles SET"
                    + "\tProfiles_UseDataExchange   = 0 ");
        } catch (Exception ignored) {
        }

    }

    private void applyDatabaseVersion157(SQLiteDatabase db) {
        BudgetTypes budgetType = new BudgetTypes();
        // Triggers are dropped so the renames below do not fire them, and they are recreated
        // afterwards.
        budgetType.dropTriggers(db);

        // The translated resource text is spliced inside single quotes, so it must not contain a
        // quote character. Both the Russian and the English default names are matched, so rows
        // seeded in either language are renamed.
        db.execSQL(" UPDATE BudgetTypes SET  "
                + "\tBudgetTypes_Name = '" + mContext.getString(R.string.init_budget_type_family) + "'"
                + " WHERE BudgetTypes_Name = 'Персональный'"
                + "\t\tOR BudgetTypes_Name = 'Personal'"
        );

        db.execSQL(" UPDATE BudgetTypes SET  "
                + "\tBudgetTypes_Name = '" + mContext.getString(R.string.init_budget_type_small_business) + "'"
                + " WHERE BudgetTypes_Name = 'Предпринимательский'"
                + "\t\tOR BudgetTypes_Name = 'Small business'"
        );

        budgetType.createTriggers(db);
    }

    private void applyDatabaseVersion158(SQLiteDatabase db) {
        try {
            // Rows with an empty code are skipped. Only surrounding spaces are removed from the
            // others.
            db.execSQL(" UPDATE Nodes SET"
                    + "\tNodes_Code   = trim(Nodes_Code) "
                    + " WHERE"
                    + "\tNodes_Code <> '' ");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion159(SQLiteDatabase db) {
        // Clears the lock pattern in every profile, but only when the running package name matches
        // this one.
        if (mContext.getPackageName().equals("biz.velrilix.budgetfree"))  {
            try {
                db.execSQL(" UPDATE Profiles SET"
                        + "\tProfiles_AccessLockPattern   = '' ");
            } catch (Exception ignored) {
            }
        }
    }

    private void applyDatabaseVersion161(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Transactions  ADD COLUMN Transactions_ExternID TEXT");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion163(SQLiteDatabase db) {
        Nodes tableStructure;
        tableStructure = new Nodes();

        // Dropping and then recreating replaces the trigger definitions on an existing database
        // with the current ones.
        tableStructure.dropTriggers(db);
        tableStructure.createTriggers(db);

        Scopes tableRestrictions;
        tableRestrictions = new Scopes();

        tableRestrictions.dropTriggers(db);
        tableRestrictions.createTriggers(db);
    }

    private void applyDatabaseVersion165(SQLiteDatabase db) {
        try {
            // CREATE INDEX without IF NOT EXISTS throws if the index is already there; the catch
            // lets a repeated run continue.
            db.execSQL("CREATE INDEX idx_Transactions_Time_Planned ON Transactions ( Transactions_Time Desc, Transactions_Planned ASC  );");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL("CREATE INDEX idx_Transactions_Time ON Transactions ( Transactions_Time Desc  );");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion167(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX idx_Transactions_Account_Planned ON Transactions ( Accounts_ID Desc, Transactions_Planned ASC  );");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL("CREATE INDEX idx_Transactions_Account_Time_Planned ON Transactions ( Accounts_ID Desc, Transactions_Time Desc, Transactions_Planned ASC  );");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion168(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN Accounts_Icon VARCHAR(1)");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion169(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Budgets  ADD COLUMN Budgets_Icon VARCHAR(1)");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion170(SQLiteDatabase db) {
        // This relies on the Icon columns added in versions 168 and 169. NULLs become empty
        // strings, and existing icons are left as they are.
        db.execSQL(" UPDATE Budgets  SET Budgets_Icon = ''"
                + "WHERE Budgets_Icon IS NULL;");

        db.execSQL(" UPDATE Accounts  SET Accounts_Icon = ''"
                + "WHERE Accounts_Icon IS NULL;");
    }

    private void applyDatabaseVersion171(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE PermanentTypes  ADD COLUMN PermanentTypes_WeekDays VARCHAR(10)");
        } catch (Exception ignored) {
        }
    }

    private void applyDatabaseVersion172(SQLiteDatabase db) {
        // Вводим цвет для значков счетов

        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN Accounts_IconColor INTEGER");
        } catch (Exception ignored) {
        }

        // Only accounts added before this column existed, left NULL, get color 0.
        db.execSQL("  UPDATE Accounts  "
                + " SET Accounts_IconColor = 0 "
                + " WHERE Accounts_IconColor IS NULL;");
    }

    private void applyDatabaseVersion173(SQLiteDatabase db) {
        // Вводим признак иходящей и исходящей статей

        try {
            // Declared without a type, so SQLite gives the column no type affinity and stores
            // whatever value is written.
            db.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_IsIncome;");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_IsOutcome;");
        } catch (Exception ignored) {
        }

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsIncome = 1 "
                + " WHERE BudgetItems_IsIncome IS NULL"
                + "\t\tAND BudgetItems_Eliminable = 0"
                + "\t\tAND (BudgetItems_Name LIKE '5%'"
                + "\t\t\tOR BudgetItems_Name LIKE '6%');");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsOutcome = 1 "
                + " WHERE BudgetItems_IsOutcome IS NULL"
                + "\t\tAND BudgetItems_Eliminable = 0"
                + "\t\tAND (BudgetItems_Name LIKE '1%'"
                + "\t\t\tOR BudgetItems_Name LIKE '2%');");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsOutcome = 1, "
                + "\t\t\tBudgetItems_IsIncome = 1"
                + " WHERE BudgetItems_IsIncome IS NULL"
                + "\t\t\tAND BudgetItems_IsOutcome IS NULL;");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsIncome = 0 "
                + " WHERE BudgetItems_IsIncome IS NULL;");

        db.execSQL("  UPDATE BudgetItems  "
                + " SET BudgetItems_IsOutcome = 0 "
                + " WHERE BudgetItems_IsOutcome IS NULL;");
    }

    private void applyDatabaseVersion175(SQLiteDatabase db) {
        // Only rows holding exactly the old word list are rewritten, so edited lists stay
        // untouched.
        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_OutcomeWords = 'pokupka,spisanie,snyatie nalichnih'"
                + " WHERE SMSTunes_OutcomeWords = 'opokupka,spisanie,snyatie nalichnih'"
        );
    }

    private void applyDatabaseVersion176(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE ExchangeRatesSources  ADD COLUMN ExchangeRatesSources_IsSecondary INTEGER;");
        } catch (Exception ignored) {
        }

        // Existing sources are marked 0 before the new sources are saved, so only the rows added
        // below take the constructor's flag.
        db.execSQL(" UPDATE ExchangeRatesSources SET  "
                + "\tExchangeRatesSources_IsSecondary = 0 "
                + " WHERE ExchangeRatesSources_IsSecondary IS NULL;");

        new ExchangeRatesSource(
                mContext.getString(R.string.init_exchange_rates_source_cbr_metals),
                "http://www.cbr.ru/scripts/xml_metall.asp",
                true
        ).save(db);

        new ExchangeRatesSource(
                mContext.getString(R.string.init_exchange_rates_source_bitpay),
                "https://bitpay.com/api/rates",
                true
        ).save(db);
    }

    private void applyDatabaseVersion177(SQLiteDatabase db) {
        // The ALTER is the first statement in this block. If the column already exists, it throws
        // and the rate loading below is skipped too, so the rates are only loaded when the column
        // is newly added. Any failure while loading rates is also swallowed here.
        try {
            db.execSQL(" ALTER TABLE Currencies  ADD COLUMN Currencies_FullName VARCHAR(150);");

            ExchangeRatesUpdater updater = new ExchangeRatesUpdater();

            BaseRatesReader ratesReader;

            ratesReader = updater.instaniateBitpayReader(db);

            updater.addRatesFromAppResource(
                    db,
                    mContext,
                    ratesReader,
                    R.raw.initial_currency_rates_bitpay
            );

        } catch (Exception ex) {
            // уже есть версия

        }
    }

    private void applyDatabaseVersion178(SQLiteDatabase db) {
        // Adds exactly one detail row, copied from the transaction's own project, item and value,
        // for each transaction that has none. The LEFT JOIN with IS NULL keeps a second run from
        // adding duplicates.
        db.execSQL(" INSERT INTO TransactionDetails(Transactions_ID, Projects_ID, BudgetItems_ID, TransactionDetails_CurrencyValue) "
                + " \tSELECT "
                + " \t\tT.Transactions_ID,  "
                + " \t    T.Projects_ID,  "
                + " \t    T.BudgetItems_ID,  "
                + " \t    T.Transactions_CurrencyValue"
                + " \tFROM Transactions T "
                + " \t\t    LEFT JOIN TransactionDetails TD "
                + " \t        ON TD.Transactions_ID = T.Transactions_ID"
                + " \tWHERE TD.TransactionDetails_ID IS NULL"
        );
    }

    private void applyDatabaseVersion181(SQLiteDatabase db) {
        // Pending Actions rows for Currencies are removed before the currency triggers are rebuilt
        // with the new column.
        db.execSQL(" DELETE "
                + "  \tFROM Actions WHERE Actions_TablesName = 'Currencies' "
        );

        try {
            db.execSQL(" ALTER TABLE Currencies  ADD COLUMN ExchangeRatesSources_ID INTEGER REFERENCES ExchangeRatesSources;");
        } catch (Exception ignored) {
        }

        Currencies currencyAdapter;
        currencyAdapter = new Currencies();
        currencyAdapter.dropTriggers(db);
        currencyAdapter.createTriggers(db);
    }

    private void applyDatabaseVersion184(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_OnlyBalanceWords VARCHAR(500)");
        } catch (Exception ignored) {
        }

        SMSTunes smsTunes;
        smsTunes = new SMSTunes();
        // Triggers are off while every row gets an empty OnlyBalanceWords, and they are restored
        // afterwards.
        smsTunes.dropTriggers(db);

        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_OnlyBalanceWords = ''"
        );

        smsTunes.createTriggers(db);
    }

    private void applyDatabaseVersion188(SQLiteDatabase db) {
        try {
            // Поле для свернутых статей
            db.execSQL(" ALTER TABLE BudgetItems  ADD COLUMN BudgetItems_IsSummary");
        } catch (Exception ignored) {
        }

        BudgetItems budgetItems;
        budgetItems = new BudgetItems();
        budgetItems.dropTriggers(db);

        // A code followed by a space anywhere in the name marks the item as a summary. Only rows
        // still NULL are touched, so values set earlier are kept, and the next update turns the
        // remaining NULLs into 0.
        db.execSQL(" UPDATE BudgetItems   "
                + "  SET BudgetItems_IsSummary = 1"
                + " WHERE ("
                + " BudgetItems_Name LIKE '%3010 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%3020 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%3040 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%8020 %'"
                + "\t\t  OR BudgetItems_Name LIKE '%8030 %'"
                + "      )"
                + "       AND BudgetItems_IsSummary IS NULL"
        );

        db.execSQL(" UPDATE BudgetItems   "
                + " SET BudgetItems_IsSummary = 0 "
                + " WHERE BudgetItems_IsSummary IS NULL"
        );

        budgetItems.createTriggers(db);
    }

    private void applyDatabaseVersion189(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN CommissionBudgetItems_ID INTEGER REFERENCES BudgetItems");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN CorrectionBudgetItems_ID INTEGER REFERENCES BudgetItems");
        } catch (Exception ignored) {
        }

        try {
            db.execSQL(" ALTER TABLE Accounts  ADD COLUMN FinancialInstitutions_ID INTEGER REFERENCES Contractors");
        } catch (Exception ignored) {
        }

        Accounts accounts;
        accounts = new Accounts();
        // Triggers stay dropped for the whole update and come back afterwards, as in the other
        // data-filling steps.
        accounts.dropTriggers(db);

        // Every account is pointed at ID 1 in BudgetItems and Contractors. This relies on rows
        // with that ID existing in both tables.
        db.execSQL(" UPDATE Accounts "
                + "SET"
                + "    CommissionBudgetItems_ID = 1,"
                + "    CorrectionBudgetItems_ID = 1,"
                + "    FinancialInstitutions_ID = 1"
        );

        accounts.createTriggers(db);
    }

    private void applyDatabaseVersion192(SQLiteDatabase db) {
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_ExternVersion INTEGER");
        } catch (Exception ignored) {
        }
        try {
            db.execSQL(" ALTER TABLE SMSTunes  ADD COLUMN SMSTunes_ExternID INTEGER");
        } catch (Exception ignored) {
        }
        // Rows that already carry a version keep it. Only NULLs become 1.
        db.execSQL(" UPDATE SMSTunes SET  "
                + "\tSMSTunes_ExternVersion = 1"
                + " WHERE SMSTunes_ExternVersion IS NULL");
    }
}
