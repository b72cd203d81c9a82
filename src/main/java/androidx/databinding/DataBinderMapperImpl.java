package androidx.databinding;

/**
 * The app-wide mapper that DataBindingUtil loads by this name; it chains the app's own mapper,
 * which in turn brings in the library mappers it depends on.
 */
class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.zensarix.manager.DataBinderMapperImpl());
    }
}
