package bme.service.sms;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypableObject;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Locations;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;
import bme.database.sqlobjects.Units;
import bme.database.virtualnewvalues.NewValues;
import bme.database.virtualparserevents.ParserEvent;
import bme.database.virtualparserevents.ParserEvents;
import bme.ui.preferences.AppPreferences;

import java.util.Date;

/**
 * Класс разбора операций
 *
 */
public class AnalyticsParser {
	// Интерфейсы и делегаты
	// Интерфейс получения ИД типа бюджета для проверки совпадения типа бюджета
	// по которому ведется учет с типами бюджетов распознанных кодированных объектов
	public interface ObjectsMatcherListener {
		public long getCurrentBudgetTypeId();
	}
	
	// Закрытые поля
	private DatabaseHelper mDatabaseHelper;
	
	/**
	 * Collections exist only with the two-argument constructor.
	 */
	private Contractors mContractors;
	private BudgetItems mBudgetItems;
	private Projects mProjects;
	private Units mUnits;
	private Locations mLocations;
	
	/**
	 * Parsed choices; once set, each getter returns it instead of the contractor or account
	 * defaults.
	 */
	private Contractor mContractor;
	private BudgetItem mBudgetItem;
	private Project mProject;
	private Unit mUnit;
	private Location mLocation;
	
	private boolean mUseEventsLog;
	
	private ObjectsMatcherListener mObjectsMatcherListener;
	
	// Конструктор
	public AnalyticsParser(DatabaseHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
	}
	
	// Конструктор
	public AnalyticsParser(DatabaseHelper databaseHelper, boolean useEventsLog) {
		mDatabaseHelper = databaseHelper;
		
		mUseEventsLog = useEventsLog;
		
		mContractors = new Contractors();
		mBudgetItems = new BudgetItems();
		mProjects = new Projects();
		mUnits = new Units();
		mLocations = new Locations();
	}

	// Подготовка паттернов для разбора текста.
	public void preparePatterns() {
		preparePatterns(true);
	}
	
	// Подготовка паттернов для разбора текста.
	public void preparePatterns(boolean reset) {
		TextParserHelper.prepareCodedObjects(mDatabaseHelper, mContractors, reset);
		TextParserHelper.prepareCodedObjects(mDatabaseHelper, mBudgetItems, reset);
		TextParserHelper.prepareCodedObjects(mDatabaseHelper, mProjects, reset);
		TextParserHelper.prepareCodedObjects(mDatabaseHelper, mUnits, reset);
		TextParserHelper.prepareCodedObjects(mDatabaseHelper, mLocations, reset);
	}
	
	// Поиск кодированного объекта в полученном сообщении.
	private BZObject findCodedObject(final String text, final BZCodedObjects codedObjects, ParserEvents events) {
		// The relevance hook is passed only when a budget-type listener is set; otherwise no bonus
		// applies.
		BZObject result = codedObjects.getMatchedByCode(text, 
			"[,;]", true, events, mObjectsMatcherListener == null ? null : new BZCodedObjects.MatcherListener() {
			@Override
			public double getRelevance(BZObject object, double relevance) {
				boolean result = false;
				double newRelevance = relevance;
				
				// Read for every candidate, so a change of budget type between calls takes effect
				// at once; a value of zero or below gives no bonus.
				long currentBudgetTypeId = mObjectsMatcherListener.getCurrentBudgetTypeId();
				if (currentBudgetTypeId > 0) {
					// BudgetTypableObject is tested first; the BudgetItem branch covers items that
					// are not of that type.
					if (BudgetTypableObject.class.isAssignableFrom(object.getClass())) {

						result = currentBudgetTypeId
								== ((BudgetTypableObject)object)
										.getBudgetTypeId(mDatabaseHelper);
					}
					else if (BudgetItem.class.isAssignableFrom(object.getClass())) { 
						result = currentBudgetTypeId
								== ((BudgetItem)object)
										.getBudgetTypeId(mDatabaseHelper);
					}
					
					if (result) {
						// With relevance 3.5, a match in the current budget type gets 103.5, so it
						// beats a match elsewhere unless that one leads by more than 100.
						newRelevance += 100; // Назначаем объектам в текущем типе бюджета преимущество в 100
					}
				}
				return newRelevance;
			}
		});
		
		if (result != null) {
			result.selectID(mDatabaseHelper, result.getID());
		}
		
		return result;
	}
	
	// Поиск именованного объекта в полученном сообщении.
	/**
	 * @param name Имя объекта, по которому поводится поиск.
	 * @param objects Коллекция, участвующая в поиске объекта.
	 * @return Возвращает объект, найденный по заданным параметрам.
	 */
	private BZObject findNamedObject(String name, BZCodedObjects objects) {
		BZObject result = objects.getObjectByName(name);
		if (result != null) {
			result.selectID(mDatabaseHelper, result.getID());
		}
		return result;
	}
	
	/**
	 * Overwrites all five choices, with null where no name matched, so a later parse fills only
	 * those gaps by code.
	 */
	public void parseByNames(String contractor, String budgetItem, String project, String unit, String location) {
		mContractor = (Contractor)findNamedObject(contractor, mContractors);
		mBudgetItem = (BudgetItem)findNamedObject(budgetItem, mBudgetItems);
		mProject = (Project)findNamedObject(project, mProjects);
		mUnit = (Unit)findNamedObject(unit, mUnits);
		mLocation = (Location)findNamedObject(location, mLocations);
	}
	
	// Разбор сообщения
	public void parse(final String text) {
		parse(text, null);
	}
	
	// Разбор сообщения
	public void parse(final String text, ParserEvents events) {
		// Предварительно обрабатываем текст для удаления переводов строк
		String convertedText = text.replace('\n', ' ').replace('\r', ' ');
		
		// Choices already set by setters, parseByNames or an earlier parse are kept; call
		// prepareParser between messages.
		if (mContractor == null) {
			mContractor = (Contractor)findCodedObject(convertedText, mContractors, events);
		}
		
		if (mBudgetItem == null) {
			mBudgetItem = (BudgetItem)findCodedObject(convertedText, mBudgetItems, events);
		}
		
		if (mProject == null) {
			mProject = (Project)findCodedObject(convertedText, mProjects, events);
		}
		
		if (mUnit == null) {
			mUnit = (Unit)findCodedObject(convertedText, mUnits, events);
		}

		if (mLocation == null) {
			mLocation = (Location)findCodedObject(convertedText, mLocations, events);
		}
	}
	
	
	// Создание контрагента по введенной в сообщении строке.
	public void createContractor(Account account, String text) {
		// Creates a contractor only when none was matched and the text is not empty; account must
		// not be null.
		if (mContractor == null && text != null && !text.isEmpty()) {
			mContractor = new Contractor(text,
					account.getBudget().getBudgetType(),
					account.getDefaultProject(),
					account.getDefaultIncomeBudgetItem(),
					account.getDefaultOutcomeBudgetItem());
			// Saved at once and added to the collection so later lookups in the same parser see
			// it.
			mContractor.save(mDatabaseHelper);
			
			if (mContractors != null) {
				mContractors.add(mContractor);
			}
			
		}
	}

	/**
	 * Создает изменение разобранных параметров трансфера со значениями из этого сообщения.
	 */
	public NewValues getNewTransferValues(DatabaseHelper databaseHelper, Transaction transaction) {
		NewValues newValues = new NewValues();
		putNewTransferValues(newValues, databaseHelper, transaction);
		return newValues;
	}
	
		/**
		 * Добавляет в вирутальные значения изменение разобранных параметров трансфера со значениями из этого сообщения.
		 */
	public void putNewTransferValues(NewValues newValues, DatabaseHelper databaseHelper, Transaction transaction) {
		// Определяем целевой счет
		Account account = transaction.getAccount();
		transaction.fastSelect(account, databaseHelper);
		int sign = transaction.getSign();
		
		// Contractor is null here, so unless a budget item was parsed, the account's default
		// transfer item is used.
		BudgetItem budgetItem = getBudgetItem(account, TransactionTypes.Transfer, null, sign);
		newValues.add(databaseHelper, R.string.bz_budget_item, transaction, "mBudgetItem", budgetItem, transaction.getBudgetItem());
	}
	
	/**
	 * Создает изменение разобранных параметров операции со значениями из этого сообщения.
	 */
	public NewValues getNewValues(DatabaseHelper databaseHelper, Transaction transaction, boolean selectAccount) {
		NewValues newValues = new NewValues();
		putNewValues(newValues, databaseHelper, transaction, selectAccount);
		return newValues;
	} 	
	
	/**
	 * Добавляет в вирутальные значения изменение разобранных параметров операции
	 * со значениями из этого сообщения.
	 */
	public void putNewValues(NewValues newValues, DatabaseHelper databaseHelper, Transaction transaction, boolean selectAccount) {
		// Определяем целевой счет
		Account account = null;
		// Without selectAccount the account stays null, the contractor comes from the transaction
		// and no account default is used.
		if (selectAccount) {
			account = transaction.getAccount();
			transaction.fastSelect(account, databaseHelper);
		}

		int sign = transaction.getSign();

		// Определяем контрагента
		TransactionTypes transactionType = transaction.getTransactionType(databaseHelper);
		Contractor contractor;
		if (selectAccount) {
			contractor = getContractor(account, transactionType, sign);
		} else {
			contractor = transaction.getContractor();
		}

		transaction.fastSelect(contractor, databaseHelper);

		// Определяем статью
		BudgetItem budgetItem = getBudgetItem(account, transactionType, contractor, sign);

		// Определяем проект
		Project project = getProject(account, contractor);

		// Определяем единицу учета
		Unit unit = getUnit(account, contractor, sign);

		// Определяем местоположение операции
		Location location = getLocation(databaseHelper, contractor, transaction.getDateTime().getTime());


		newValues.add(databaseHelper, R.string.bz_contractor, transaction, "mContractor", contractor, transaction.getContractor());
		newValues.add(databaseHelper, R.string.bz_budget_item, transaction, "mBudgetItem", budgetItem, transaction.getBudgetItem());
		newValues.add(databaseHelper, R.string.bz_project, transaction, "mProject", project, transaction.getProject());
		newValues.add(databaseHelper, R.string.bz_unit, transaction, "mUnit", unit, transaction.getUnit());
		newValues.add(databaseHelper, R.string.bz_location, transaction, "mLocation", location, transaction.getLocation());
	}

	/**
	 * Добавляет в вирутальные значения изменение параметров операции, заполняемых по контрагенту
	 * @param contractor контрагент, по настройкам которого задаются параметры операции
	 */
	public void putNewContractorValues(NewValues newValues, DatabaseHelper databaseHelper, Transaction transaction, Contractor contractor) {

		int sign = transaction.getSign();


		TransactionTypes transactionType = transaction.getTransactionType(databaseHelper);

		transaction.fastSelect(contractor, databaseHelper);

		// Определяем статью
		BudgetItem budgetItem = getBudgetItem(null, transactionType, contractor, sign);

		// Определяем проект
		Project project = getProject(null, contractor);

		// Определяем единицу учета
		Unit unit = getUnit(null, contractor, sign);

		// Определяем местоположение операции
		Location location = getLocation(databaseHelper, contractor, transaction.getDateTime().getTime());


		newValues.add(databaseHelper, R.string.bz_contractor, transaction, "mContractor", contractor, transaction.getContractor());
		newValues.add(databaseHelper, R.string.bz_budget_item, transaction, "mBudgetItem", budgetItem, transaction.getBudgetItem());
		newValues.add(databaseHelper, R.string.bz_project, transaction, "mProject", project, transaction.getProject());
		newValues.add(databaseHelper, R.string.bz_unit, transaction, "mUnit", unit, transaction.getUnit());
		newValues.add(databaseHelper, R.string.bz_location, transaction, "mLocation", location, transaction.getLocation());
	}



	// Выбор контрагента по разобранной коллекции или реквизитам счета по умолчанию.
	public Contractor getContractor(Account account, TransactionTypes transactionType, int sign) {
		return getContractor(account, transactionType, sign, null);
 	}
	
	// Выбор контрагента по разобранной коллекции или реквизитам счета по умолчанию.
	public Contractor getContractor(Account account, TransactionTypes transactionType, int sign, ParserEvents events) {
		ParserEvent parserEvent = ParserEvents.instaniateParserEvent(events, R.string.bz_contractor);
		
		Contractor result = null;
		
		// Correction always gets an empty contractor, ignoring any parsed one.
		if (transactionType == TransactionTypes.Correction) {
			result = new Contractor();
			Profile.setEmptyObjectId(mDatabaseHelper, result);
		}
		else {
			
			// Commission takes the account's financial institution; if that is empty the usual
			// rules below apply.
			if (transactionType == TransactionTypes.Commission) {
				result = account.getFinancialInstitution();
				ParserEvent.addItem(parserEvent, account, result);
			}
			// Используем явно указанный или получаем по умолчанию 
			if (Profile.isObjectEmpty(mDatabaseHelper, result)) {
				result = getContractor(account, sign, parserEvent);
			}
		}
		
		ParserEvent.setSelectedObject(parserEvent, result);
		ParserEvents.addEvent(events, parserEvent);
		
		return result;
	}
	
	// Выбор контрагента по разобранной коллекции или реквизитам счета по умолчанию и сообщению о парсинге
	public Contractor getContractor(Account account, int sign, ParserEvent parserEvent) {
		Contractor result = null;

		// Используем явно указанный или получаем по умолчанию
		if (mContractor == null) {
			// Positive sign means income; zero or negative takes the outcome default.
			if (sign > 0) {
				result = account.getDefaultIncomeContractor();
			}
			else {
				result = account.getDefaultOutcomeContractor();
			}
			ParserEvent.addItem(parserEvent, account, result);
		}
		else {
			result = mContractor;
		}
		
		return result;
	}

	// Создание проекта по сообщению.
	public void createProject(Account account, String text) {
		if (mProject == null && text != null && !text.isEmpty()) {
			mProject = new Project(text,
					null,
					account.getBudget().getBudgetType());
			mProject.save(mDatabaseHelper);
			
			if (mProjects != null) {
				mProjects.add(mProject);
			}
			
		}
	}
	
	// Выбор проекта по разобранной коллекции или реквизитам счета по умолчанию и
	// контрагента по умолчанию.
	public Project getProject(Account account, Contractor contractor) {
		return getProject(account, contractor, null);
	}
	
	// Выбор проекта по разобранной коллекции или реквизитам счета по умолчанию и
	// контрагента по умолчанию.
	public Project getProject(Account account, Contractor contractor, ParserEvents events) {
		ParserEvent parserEvent = ParserEvents.instaniateParserEvent(events, R.string.bz_project);
		
		Project result = null;
		
		// Используем явно указанный, реквизиты контрагента или счета
		if (mProject == null) {
			// IDs of 1 or below are not treated as a contractor here, so the account default is
			// used directly.
			if (contractor != null && contractor.getID() > 1) {
				result = contractor.getDefaultProject();
				ParserEvent.addItem(parserEvent, contractor, result);
				// The contractor's default wins; the account's is tried only if it is empty, and
				// both attempts are logged.
				if (account != null && Profile.isObjectEmpty(mDatabaseHelper, result)) {
					result = account.getDefaultProject();
					ParserEvent.addItem(parserEvent, account, result);
				}
				
			}
			else if (account != null){
				result = account.getDefaultProject();
				ParserEvent.addItem(parserEvent, account, result);
			}
		}
		else {
			result = mProject;
		}
		
		ParserEvent.setSelectedObject(parserEvent, result);
		ParserEvents.addEvent(events, parserEvent);
		
		return result;
	}
	
	// Создание единицы учета по реквизиту сообщения.
	public void createUnit(Account account, String text) {
		if (mUnit == null && text != null && !text.isEmpty()) {
			mUnit = new Unit(text,
					null,
					account.getBudget().getBudgetType());
			mUnit.save(mDatabaseHelper);
			
			if (mUnits != null) {
				mUnits.add(mUnit);
			}
			
		}
	}
	
	// Выбор единицы учета по измерения по разобранной коллекции или
	// реквизитам счета по умолчанию и контрагента по умолчанию.
	public Unit getUnit(Account account, Contractor contractor, int sign) {
		return getUnit(account, contractor, sign, null);
	}
	
	// Выбор единицы учета по измерения по разобранной коллекции или
	// реквизитам счета по умолчанию и контрагента по умолчанию.
	public Unit getUnit(Account account, Contractor contractor, int sign, ParserEvents events) {
		ParserEvent parserEvent = ParserEvents.instaniateParserEvent(events, R.string.bz_unit);
		
		Unit result = null;
		
		// Используем явно указанную, реквизиты контрагента или счета
		if (mUnit == null) {
			// Same order as for the project, with income or outcome chosen by sign.
			if (contractor != null && contractor.getID() > 1) {
				if (sign > 0) {
					result = contractor.getDefaultIncomeUnit();
				}
				else {
					result = contractor.getDefaultOutcomeUnit();
				}
				ParserEvent.addItem(parserEvent, contractor, result);
				if (account != null && Profile.isObjectEmpty(mDatabaseHelper, result)) {
					if (sign > 0) {
						result = account.getDefaultIncomeUnit();
					}
					else {
						result = account.getDefaultOutcomeUnit();
					}
					ParserEvent.addItem(parserEvent, account, result);
				}
			}
			else if (account != null){
				if (sign > 0) {
					result = account.getDefaultIncomeUnit();
				}
				else {
					result = account.getDefaultOutcomeUnit();
				}
				ParserEvent.addItem(parserEvent, account, result);
			}
		}
		else {
			result = mUnit;
		}
		
		ParserEvent.setSelectedObject(parserEvent, result);
		ParserEvents.addEvent(events, parserEvent);
		
		return result;
	}

	// Создание местоположения по реквизиту сообщения.
	public void createLocation(String text) {
		if (mLocation == null && text != null && !text.isEmpty()) {
			mLocation = new Location(text);
			mLocation.save(mDatabaseHelper);
			
			if (mLocations != null) {
				mLocations.add(mLocation);
			}
			
		}
	}
	
	// Выбор местоположения по разобранной коллекции или  по умолчанию.
	public Location getLocation(DatabaseHelper databaseHelper, Contractor contractor, Date date) {
		return getLocation(databaseHelper, contractor, date, null);
	}
	
	// Выбор местоположения по разобранной коллекции или  по умолчанию.
	public Location getLocation(DatabaseHelper databaseHelper, Contractor contractor, Date date, ParserEvents events) {
		ParserEvent parserEvent = ParserEvents.instaniateParserEvent(events, R.string.bz_location);
		
		Location result = null;
		
		// Используем явно указанное или реквизиты контрагента
		if (mLocation == null) {
			// A null default is replaced by a new Location so the emptiness check and setID below
			// have an object to work on.
			Location defaultLocation = contractor.getDefaultLocation();
			if (defaultLocation == null) {
				result = new Location();
			}
			else {
				result = defaultLocation;
			}
			if (Profile.isObjectEmpty(mDatabaseHelper, result)) {
				// Определяем предыдущую по расположению в ленте операцию
				long selectedId = -1;
				// The previous transaction's location is used only when the preference is on;
				// otherwise, or when no ID above zero is found, the empty object ID is set.
				if (AppPreferences.getFillLocationFromPreviousTransaction(databaseHelper.getContext())) {
					selectedId = result.getPreviousLocationId(databaseHelper, date);
				}
				if (selectedId > 0) {
					result.setID(selectedId);
				}
				else {
					result.setID(Profile.getEmptyObjectId(databaseHelper, result));
				}
			}
		}
		else {
			result = mLocation;
		}
		
		ParserEvent.setSelectedObject(parserEvent, result);
		ParserEvents.addEvent(events, parserEvent);
		
		return result;
	}
	
	// Создание статьи бюджета по реквизиту сообщения.
	public void createBudgetItem(Account account, String text) {
		if (mBudgetItem == null && text != null && !text.isEmpty()) {
			mBudgetItem = new BudgetItem(text,
				null,
				account.getBudget().getBudgetType());
			mBudgetItem.save(mDatabaseHelper);
			
			if (mBudgetItems != null) {
				mBudgetItems.add(mBudgetItem);
			}
		}
	}
	
	// Выбор статьи бюджета по разобранной коллекции или реквизитам операции.
	/**
	 * @param account Счет операции. Может быть равен null (пустому, следовательно).
	 * @param transactionType Тип трансакции.
	 * @param contractor Контрагент операции.
	 * @param sign Знак операции.
	 * @return Статья операции.
	 */
	public BudgetItem getBudgetItem(Account account, TransactionTypes transactionType, Contractor contractor, int sign) {
		return getBudgetItem(account, transactionType, contractor, sign, null);
	}
	
	// Выбор статьи бюджета по разобранной коллекции или реквизитам операции.
	/**
	 * @param account Счет операции. Может быть равен null (пустому, следовательно).
	 * @param transactionType Тип трансакции.
	 * @param contractor Контрагент операции.
	 * @param sign Знак операции.
	 * @param events Протокол операций в сообщениях
	 * @return Статья операции.
	 */
	public BudgetItem getBudgetItem(Account account, TransactionTypes transactionType, Contractor contractor, int sign, ParserEvents events) {
		ParserEvent parserEvent = ParserEvents.instaniateParserEvent(events, R.string.bz_budget_item);
		
		BudgetItem result = null;
		
		// Correction uses the account's correction item when an account is given; without one the
		// general rules below apply.
		if (transactionType == TransactionTypes.Correction && account != null) {
			result = account.getCorrectionBudgetItem();
			ParserEvent.addItem(parserEvent, account, result);
		}
		else {
			// Commission uses the account's commission item; if empty, the general rules below
			// apply.
			if (transactionType == TransactionTypes.Commission && account != null) {
				result = account.getCommissionBudgetItem();
				ParserEvent.addItem(parserEvent, account, result);
			}
			
			// Если статья не определена по типу операции, то производим определение по прочим правилам
			if (Profile.isObjectEmpty(mDatabaseHelper, result)) {
				// The transfer flag matters only when there is no contractor with ID above 1;
				// contractor defaults win even for transfers.
				result = getBudgetItem(account, transactionType == TransactionTypes.Transfer, contractor, sign, parserEvent);
			}
		}
		
		ParserEvent.setSelectedObject(parserEvent, result);
		ParserEvents.addEvent(events, parserEvent);
		
		return result;
	}
	
	/**
	 * Выбор статьи бюджета по разобранной коллекции или реквизитам счета по умолчанию и
	 * контрагента по умолчанию.
	 */
	public BudgetItem getBudgetItem(Account account, boolean isTransfer, Contractor contractor, int sign) {
		return getBudgetItem(account, isTransfer, contractor, sign, null);
	}
	
	/**
	 * Выбор статьи бюджета по разобранной коллекции или реквизитам счета по умолчанию и
	 * контрагента по умолчанию.
	 */
	public BudgetItem getBudgetItem(Account account, boolean isTransfer, Contractor contractor, int sign, ParserEvent parserEvent) {
		BudgetItem result = null;
		
		if (mBudgetItem == null) {
			// Получаем из реквизитов контрагента или из реквизитов счета 
			if (contractor != null && contractor.getID() > 1) {
				// Sign picks income or outcome; the account's item is tried only when the
				// contractor's is empty.
				if (sign > 0) {
					result = contractor.getDefaultIncomeBudgetItem();
					
					ParserEvent.addItem(parserEvent, contractor, result);
					if (Profile.isObjectEmpty(mDatabaseHelper, result)) {
						if (account != null) {
							result = account.getDefaultIncomeBudgetItem();
							ParserEvent.addItem(parserEvent, account, result);
						}
					}
				}
				else {
					result = contractor.getDefaultOutcomeBudgetItem();
					
					ParserEvent.addItem(parserEvent, contractor, result);
					if (Profile.isObjectEmpty(mDatabaseHelper, result)) {
						if (account != null) {
							result = account.getDefaultOutcomeBudgetItem();
							ParserEvent.addItem(parserEvent, account, result);
						}
					}
				}
			}
			else if (account != null) {
				// Transfers take the transfer item regardless of sign.
				if (isTransfer) {
					result = account.getDefaultTransferBudgetItem();
				}
				else {
					if (sign > 0) {
						result = account.getDefaultIncomeBudgetItem();
					}
					else {
						result = account.getDefaultOutcomeBudgetItem();
					}
				}
				
				ParserEvent.addItem(parserEvent, account, result);
			}
		}
		else {
			result = mBudgetItem;
		}
		
		return result;
	}
	
	// Подготовка процедуры перед началом разбора списка сообщений.
	public void prepareParser() {
		mContractor = null;
		mBudgetItem = null;
		mProject = null;
		mUnit = null;
		mLocation = null;
	}
	
	// Установить контрагента разбора
	public void setContractor(Contractor contractor) {
		mContractor = contractor;
	}

	// Установить статью разбора
	public void setBudgetItem(BudgetItem budgetItem) {
		mBudgetItem = budgetItem;
	}
	
	// Установить проект разбора
	public void setProject(Project project) {
		mProject = project;
	}

	// Установить единицу учета разбора
	public void setUnit(Unit unit) {
		mUnit = unit;
	}
	
	// Установить местоположение разбора
	public void setLocation(Location location) {
		mLocation = location;
	}

	// Устанавливает Интерфейс получения ИД типа бюджета для проверки совпадения типа бюджета
	// по которому ведется учет с типами бюджетов распознанных кодированных объектов
	public void setObjectsMatcherListener(ObjectsMatcherListener listener) {
		mObjectsMatcherListener = listener;
	}	
}
